/*
 * Flushes the event buffer when run, but only in the process whose settings report
 * isInSameProcess.
 */
package com.apptimize;

final class PersisterFlushTask extends Task
{

    @Override
    public void run()
    {
        if (env.getSettings().isInSameProcess())
        {
            persister.flush();
        }
    }

    final RuntimeContext env;
    final EventBuffer persister;

    PersisterFlushTask(RuntimeContext runtimecontext, EventBuffer eventbuffer)
    {
        super();
        env = runtimecontext;
        persister = eventbuffer;
    }
}
