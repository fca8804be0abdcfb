/*
 * Task whose run calls ExperimentFetcher.setFetching(false). It keeps a reference to the
 * ResponseHandlerTask it was built for.
 */
package com.apptimize;

/**
 * Runs when the store has applied a downloaded config: the download is over.
 */
class ConfigAppliedTask extends Task {
    final ResponseHandlerTask outer;

    ConfigAppliedTask(ResponseHandlerTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ExperimentFetcher.setFetching(false);
    }
}
