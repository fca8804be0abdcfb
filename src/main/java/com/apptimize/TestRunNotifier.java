/*
 * Reports one test run to the listener, passing the test info and whether this was the first run.
 */
package com.apptimize;

class TestRunNotifier extends Task
{

    @Override
    public void run()
    {
        ApptimizeTestInfo apptimizetestinfo = testInfo;
        Apptimize.IsFirstTestRun isfirsttestrun;
        // The stored boolean is mapped to the IsFirstTestRun value the listener expects, YES for
        // true and NO for false.
        if (firstRun)
        {
            isfirsttestrun = Apptimize.IsFirstTestRun.YES;
        } else
        {
            isfirsttestrun = Apptimize.IsFirstTestRun.NO;
        }
        listener.onTestRun(apptimizetestinfo, isfirsttestrun);
    }

    final Apptimize.OnTestRunListener listener;
    final DataStore outer;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifier(DataStore datastore, Apptimize.OnTestRunListener ontestrunlistener, ApptimizeTestInfo apptimizetestinfo, boolean flag)
    {
        super();
        outer = datastore;
        listener = ontestrunlistener;
        testInfo = apptimizetestinfo;
        firstRun = flag;
    }
}
