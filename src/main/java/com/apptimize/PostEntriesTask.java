/*
 * After the uploader's pre-task hook, hands the posted entries and their HTTP connection back to
 * the uploader's completion method on the task's thread.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesTask extends Task
{

    @Override
    public void run()
    {
        EventUploader.beforeTask(outer);
        outer.onEntriesPosted(postedEntries, httpURLConnection);
    }

    final EventUploader outer;
    final List postedEntries;
    final HttpURLConnection httpURLConnection;

    PostEntriesTask(EventUploader eventuploader, List list, HttpURLConnection httpurlconnection)
    {
        super();
        outer = eventuploader;
        postedEntries = list;
        httpURLConnection = httpurlconnection;
    }
}
