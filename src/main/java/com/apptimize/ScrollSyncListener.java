/*
 * Whenever the observed view tree scrolls, calls drain on the tracker's eventQueue and ignores
 * what it returns.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollSyncListener implements ViewTreeObserver.OnScrollChangedListener {
  final ScreenTracker tracker;

  ScrollSyncListener(final ScreenTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public void onScrollChanged() {
    tracker.eventQueue.drain();
  }
}
