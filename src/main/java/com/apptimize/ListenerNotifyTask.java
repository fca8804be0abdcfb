/*
 * Posted by LayoutApplyTask once idGenerator has been updated; assigns ids from that generator to
 * the views the ScreenTracker reports through getAllViews.
 */
package com.apptimize;

class ListenerNotifyTask extends Task {
    @Override
    public void run() {
        for (TrackedView treeNode : outer.viewTracker.getAllViews()) {
            treeNode.assignIds(outer.viewTracker.idGenerator);
            if (ScreenTracker.guardFlag != 0)
                break;
        }
    }

    ListenerNotifyTask(LayoutApplyTask layoutApplyTask) {
        this.outer = layoutApplyTask;
    }

    final LayoutApplyTask outer;
}
