/*
 * Single-method source of the current groups, given as a map from strings to string sets.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Gives the groups that targeting sees.
 */
interface GroupSource {
    Map<String, Set<String>> currentGroups();
}
