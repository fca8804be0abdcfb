/*
 * Gathers the key, event, arguments, remote version and local version of a mismatched change into
 * a map, and keeps the messenger it was built with in a field.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Details of a remote change whose version differs from the one the owner process computed.
 */
final class VersionMismatchDetails extends HashMap<String, Object> {

    final ClientMessenger messenger;

    VersionMismatchDetails(ClientMessenger messenger, String key, String event, Object[] args, long remote, long local) {
        this.messenger = messenger;
        put("", key);
        put("", event);
        // Arrays.toString turns the argument array into text, and gives "null" for a null array.
        put("", Arrays.toString(args));
        put("", remote);
        put("", local);
    }
}
