/*
 * Runs the uploader's pre-task hook and then starts the uploader, in that order.
 */
package com.apptimize;

class StartupTask extends Task
{

    @Override
    public void run()
    {
        EventUploader.beforeTask(outer);
        EventUploader.start(outer);
    }

    final EventUploader outer;

    StartupTask(EventUploader eventuploader)
    {
        super();
        outer = eventuploader;
    }
}
