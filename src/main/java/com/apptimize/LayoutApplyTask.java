/*
 * When run, reads the controller's layout stack and asks the context provider whether it can be
 * applied. If not, only a debug message is logged; otherwise idGenerator is updated from the
 * controller's stack and, when applyImmediately is set, a ListenerNotifyTask is posted on the
 * dispatcher so ids are reassigned to the tracked views afterwards.
 */
package com.apptimize;

import java.util.List;

class LayoutApplyTask extends Task {
    @Override
    public void run() {
        List layoutStack = viewTracker.controller.k();
        if (!viewTracker.contextProvider.canApply(layoutStack))
            Log.debug(ScreenTracker.TAG, message);
        else {
            viewTracker.idGenerator.update(viewTracker.controller.k());
            // The reassignment is posted rather than run here, so it happens on the dispatcher
            // after this task has returned.
            if (applyImmediately) {
                viewTracker.dispatcher.post(new ListenerNotifyTask(this));
            }
        }
    }

    final ScreenTracker viewTracker;
    final boolean applyImmediately;
    /**
     * The debug text logged when the layout stack can't be applied, set once by the static
     * initializer.
     */
    private static final String message;

    static {
        // Each character is XORed once with one of five keys picked by its index modulo 5, and the
        // result is interned into message. A one-character input goes straight to the XOR step;
        // any other length first reaches the bounds check, which sends it back to the XOR step
        // while characters remain.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int ready;
        if (length == 1) {
            ready = 0;
        } else {
            ready = 1;
        }
        while (true) {
            if (ready == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 57;
                            break;
                        case 1:
                            key = 110;
                            break;
                        case 2:
                            key = 85;
                            break;
                        case 3:
                            key = 108;
                            break;
                        default:
                            key = 98;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    pos++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                ready = 1;
                continue;
            }
            if (limit <= pos) {
                message = new String(buffer).intern();
                break;
            }
            ready = 0;
        }
    }

    LayoutApplyTask(ScreenTracker screenTracker, boolean applyImmediately) {
        this.viewTracker = screenTracker;
        this.applyImmediately = applyImmediately;
    }
}
