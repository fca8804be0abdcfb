/*
 * Runs the uploader's pre-task hook, then applies the given whitelist set to the uploader.
 */
package com.apptimize;

import java.util.Set;

class WhitelistTask extends Task
{

    @Override
    public void run()
    {
        EventUploader.beforeTask(outer);
        EventUploader.applyWhitelist(outer, whitelist);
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
