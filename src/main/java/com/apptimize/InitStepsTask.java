/*
 * Runs the initializer's ten setup steps one after another in a fixed order from prepare to
 * finish, then flips Initializer.flag when Task.active is set.
 */
package com.apptimize;

class InitStepsTask extends Task
{

    @Override
    public void run()
    {
        boolean flag = Initializer.flag;
        outer.prepare();
        outer.configure();
        outer.loadState();
        outer.registerHandlers();
        outer.restoreSession();
        outer.connect();
        outer.scheduleWork();
        outer.applySettings();
        outer.notifyListeners();
        outer.finish();
        if (Task.active)
        {
            Initializer.flag = !flag;
        }
    }

    final Initializer outer;

    InitStepsTask(Initializer initializer)
    {
        super();
        outer = initializer;
    }
}
