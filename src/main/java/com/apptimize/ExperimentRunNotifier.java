/*
 * Tells an experiment run listener which experiment and variant ran and whether it was the first
 * run; the names are read from the held variant when the task runs, not when it is built.
 */
package com.apptimize;

class ExperimentRunNotifier extends Task
{

    @Override
    public void run()
    {
        listener.onExperimentRun(abVariant.getExperimentName(), abVariant.getVariantName(), firstRun);
    }

    final Apptimize.OnExperimentRunListener listener;
    final DataStore outer;
    final Experiment3 abVariant;
    final boolean firstRun;

    ExperimentRunNotifier(DataStore datastore, Apptimize.OnExperimentRunListener onexperimentrunlistener, Experiment3 variant, boolean flag)
    {
        super();
        outer = datastore;
        listener = onexperimentrunlistener;
        abVariant = variant;
        firstRun = flag;
    }
}
