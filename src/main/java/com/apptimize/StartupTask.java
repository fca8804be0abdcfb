package com.apptimize;

class StartupTask extends Task
{

    @Override
    public void run()
    {
        EventUploader._access$100(outer);
        EventUploader._access$800(outer);
    }

    final EventUploader outer;

    StartupTask(EventUploader eventuploader)
    {
        super();
        outer = eventuploader;
    }
}
