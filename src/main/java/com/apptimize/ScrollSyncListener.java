package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollSyncListener implements ViewTreeObserver.OnScrollChangedListener {
  final ViewTracker2 tracker;

  ScrollSyncListener(final ViewTracker2 tracker) {
    this.tracker = tracker;
  }

  @Override
  public void onScrollChanged() {
    tracker.eventQueue.drain();
  }
}
