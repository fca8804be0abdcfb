/*
 * Runs the owning scheduled job's execute method when the task is run.
 */
package com.apptimize;

class ScheduledCallTask extends Task
{

    @Override
    public void run()
    {
        outer.execute();
    }

    final ScheduledJob outer;

    ScheduledCallTask(ScheduledJob scheduledjob)
    {
        super();
        outer = scheduledjob;
    }
}
