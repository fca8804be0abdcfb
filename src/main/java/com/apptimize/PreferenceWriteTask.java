/*
 * Applies a caller-supplied change to the SDK's shared preferences and commits it synchronously,
 * allowing disk writes under StrictMode on the running thread while it does.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PreferenceWriteTask extends Task
{

    @Override
    public void run()
    {
        SharedPreferences preferences = outer.getPreferences(appContext);
        // allowThreadDiskWrites returns the previous policy, which the finally block restores even
        // if modify or commit throws.
        StrictMode.ThreadPolicy threadpolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            modifier.modify(preferences, editor);
            // commit writes synchronously, and its boolean result is ignored.
            editor.commit();
            return;
        }
        finally
        {
            StrictMode.setThreadPolicy(threadpolicy);
        }
    }

    final SdkPreferences outer;
    final PreferenceModifier modifier;
    final Context appContext;

    PreferenceWriteTask(SdkPreferences componentregistry, Context context, PreferenceModifier preferencemodifier)
    {
        super();
        outer = componentregistry;
        appContext = context;
        modifier = preferencemodifier;
    }
}
