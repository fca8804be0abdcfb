/*
 * The && short-circuits, so the second stage never runs when the first returns false. The chain
 * returns true only if both stages do.
 */
package com.apptimize;

/**
 * Two listener stages in a row: the second gets the event only when the first lets it through.
 */
class ChainedListener extends BaseListener {
    private final BaseListener first;
    private final BaseListener second;

    ChainedListener(BaseListener first, BaseListener second) {
        super();
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean handleEvent(Event event) {
        return first.handleEvent(event) && second.handleEvent(event);
    }
}
