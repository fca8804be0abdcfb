/*
 * Empties the image cache through a ContextHelper.
 */
package com.apptimize;

import java.net.URI;
import java.util.Collections;

/**
 * The SDK's cache of downloaded images, which the dashboard can clear.
 */
class LocalCache {
    private final ContextHelper helper;

    LocalCache(ContextHelper helper) {
        this.helper = helper;
    }

    /** Deletes every cached image, off the calling thread. */
    void clear() {
        // An empty set is passed as the images still in use, so no image is spared.
        helper.removeUnusedImages(Collections.<URI>emptySet());
    }
}
