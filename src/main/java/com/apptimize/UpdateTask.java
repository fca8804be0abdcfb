/*
 * Calls the data store's refresh when the task runs.
 */
package com.apptimize;

class UpdateTask extends Task
{

    @Override
    public void run()
    {
        outer.refresh();
    }

    final DataStore outer;

    UpdateTask(DataStore datastore)
    {
        super();
        outer = datastore;
    }
}
