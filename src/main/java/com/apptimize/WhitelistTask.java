package com.apptimize;

import java.util.Set;

class WhitelistTask extends Task
{

    @Override
    public void run()
    {
        EventUploader._access$100(outer);
        EventUploader._access$1600(outer, whitelist);
    }

    final EventUploader outer;
    final Set whitelist;

    WhitelistTask(EventUploader eventuploader, Set set)
    {
        super();
        outer = eventuploader;
        whitelist = set;
    }
}
