/*
 * Wraps the application context and names and cleans up the on-disk image cache. Each image URI
 * maps to a fixed file name, and cleanup runs as a CacheCleanupTask on the background executor.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/**
 * The app's context, and the cache of downloaded images kept for it.
 */
class ContextHelper {
    final Context context;

    private ContextHelper(Context context) {
        this.context = context;
    }

    static ContextHelper from(Context context) {
        // Always stores the application context, never the context that was passed in.
        return new ContextHelper(context.getApplicationContext());
    }

    static File getImageCacheDir(Context context) {
        return context.getDir("", Context.MODE_PRIVATE);
    }

    /** The cache file name of the image at the URI. */
    String fileNameFor(URI uri) {
        // A name-based UUID of the URI's UTF-8 text, so the same URI always yields the same file
        // name, even across runs; two downloads of one URI therefore share a file.
        return UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Deletes, off the main thread, the cached images of every URI but the given ones. */
    void removeUnusedImages(Set<URI> neededUris) {
        ThreadPools.backgroundExecutor.execute(new CacheCleanupTask(this, neededUris));
    }
}
