/*
 * Prunes the image cache: it first turns each needed URI into the file name ContextHelper derives
 * for it, then deletes every file in the image cache directory whose name is not among them. Disk
 * access is allowed for the current thread under StrictMode only while the directory is scanned.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleanupTask extends Task {
    @Override
    public void run() {
        int guard = TaskBatcher.loopGuard;
        Set<String> hashes = new HashSet<>();
        for (URI uri : (Set<URI>) neededUris) {
            String hash = outer.fileNameFor(uri);
            hashes.add(hash);
            if (guard != 0) {
                break;
            }
        }

        // The previous thread policy is restored in finally, so it comes back even if listing or
        // deleting throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            File imageCacheDir = ContextHelper.getImageCacheDir(outer.context);
            for (File file : imageCacheDir.listFiles()) {
                if (!hashes.contains(file.getName())) {
                    file.delete();
                }
                if (guard != 0) {
                    break;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final Set neededUris;

    CacheCleanupTask(ContextHelper contextHelper, Set uris) {
        this.outer = contextHelper;
        this.neededUris = uris;
    }

    final ContextHelper outer;
}
