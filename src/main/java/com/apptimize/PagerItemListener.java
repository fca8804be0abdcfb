/*
 * Implemented by the listeners added to PagerTracker; notifyChange receives the item and its new
 * position.
 */
package com.apptimize;

/**
 * Hears that a pager item (a page object or the pager) moved to another position.
 */
public interface PagerItemListener {
    void notifyChange(Object viewOrActivity, int newItemId);
}
