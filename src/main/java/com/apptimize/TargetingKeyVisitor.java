/*
 * Tree visitor that hands every conditional scope to the collector, then returns the node's
 * children only if the collector reports the node open. Otherwise it returns an empty list, which
 * ends the walk at that node.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * Walks the tree for the key collector: each experiment's and group's keys are collected, and the walk goes on below
 * a node only where it can be reached.
 */
class TargetingKeyVisitor extends TreeVisitor {
    private final TargetingKeyCollector collector;

    TargetingKeyVisitor(TargetingKeyCollector collector) {
        this.collector = collector;
    }

    @Override
    protected List<TreeNode> visit(TreeNode node) {
        if (node instanceof ConditionalScope) {
            // Collection runs before the openness check, so a closed scope still gives its own
            // keys.
            collector.collect((ConditionalScope) node);
        }
        if (!collector.isOpen()) {
            return Collections.emptyList();
        }
        return node.getChildren();
    }
}
