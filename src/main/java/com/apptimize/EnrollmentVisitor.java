/*
 * A TreeVisitor that turns each experiment node it reaches into an Event carrying that node's
 * settings and hands it to the listener chain, whose stages decide enrollment. bucket serves the
 * bucketing filter with this visitor's two keys.
 */
package com.apptimize;

import java.util.List;

/**
 * Walks the tree to enroll the user: its bucketing filter buckets the user by the install id (or by the customer
 * user id when there is one) the way BucketingConfig does, and each variant reached is handed to the listener
 * (the event carries the SDK settings the variant gives, which the last stage forwards), whose first stage keeps the
 * enrolled ones.
 */
class EnrollmentVisitor extends TreeVisitor {
    private final String appKey;
    private final String userKey;
    private final BaseListener listener;

    EnrollmentVisitor(String appKey, String userKey, BaseListener listener) {
        this.appKey = appKey;
        this.userKey = userKey;
        this.listener = listener;
    }

    /** The user's bucket in the experiment, or null when it cannot be bucketed. */
    Integer bucket(ExperimentNode experiment) {
        // Both keys go to the node's own bucketing, so the bucket depends on the experiment as
        // well as on the user.
        return experiment.getBucketing().bucket(appKey, userKey);
    }

    @Override
    protected List<TreeNode> visit(TreeNode node) {
        if (node instanceof Experiment3) {
            listener.handleEvent(new Event(((Experiment3) node).getSettings()));
        }
        // The children of every node are returned, experiment or not, so the walk can go on below
        // it.
        return node.getChildren();
    }
}
