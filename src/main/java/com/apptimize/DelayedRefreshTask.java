/*
 * Runs the coordinator's syncer when executed, but only in the process whose settings report
 * isInSameProcess and only if the syncer is not null.
 */
package com.apptimize;

class DelayedRefreshTask extends Task
{

    @Override
    public void run()
    {
        if (!env.getSettings().isInSameProcess())
        {
            return;
        }
        if (outer.syncer != null)
        {
            outer.syncer.sync();
        }
    }

    final RuntimeContext env;
    final SyncCoordinator outer;

    DelayedRefreshTask(SyncCoordinator synccoordinator, RuntimeContext runtimecontext)
    {
        super();
        outer = synccoordinator;
        env = runtimecontext;
    }
}
