/*
 * Resolves marker files in a private app directory and reads one into a CacheEntry holding its
 * modification time and UTF-8 text, optionally deleting the file afterwards. A missing file gives
 * null. A read failure also gives null and is reported through the runtime's reporter when one is
 * given.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * SdkInitializer's marker files, in a directory of their own. An entry is a file's text and the time the file was
 * written. Loading an entry consumes the file; a secondary entry is read and left in place.
 */
final class CacheFiles {
    private CacheFiles() {
    }

    static File getDirectory(Context context) {
        return context.getDir("", Context.MODE_PRIVATE);
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    static CacheEntry loadEntry(Context context, RuntimeContext runtime, String name) {
        return load(getFile(context, name), runtime, true);
    }

    static CacheEntry loadSecondaryEntry(Context context, RuntimeContext runtime, String name) {
        return load(getFile(context, name), runtime, false);
    }

    private static CacheEntry load(File file, RuntimeContext runtime, boolean consume) {
        // Disk access is allowed on the calling thread for the duration of the read. The old
        // policy is restored in finally on every path.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (!file.isFile()) {
                return null;
            }
            CacheEntry entry;
            FileInputStream in = new FileInputStream(file);
            try {
                // The date is taken before any delete, so a consumed entry still carries the
                // file's time.
                entry = new CacheEntry(new Date(file.lastModified()), new String(CryptoUtil.readAll(in), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
            if (consume) {
                file.delete();
            }
            return entry;
        } catch (IOException e) {
            if (runtime != null) {
                runtime.getReporter().recordError(Status.FAILED, e);
            }
            return null;
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }
}
