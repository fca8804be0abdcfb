/*
 * The visitor is itself the criteria that each node is matched against. A child's matches call
 * leads back into test, so the walk recurses, and the list that visit returns decides how deep it
 * goes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the experiment tree. Entering a node that is a scope pushes it on every filter (in the order they were
 * added), so that the filters' states describe the path to the node; leaving it pops it again.
 */
abstract class TreeVisitor implements Criteria {
    private final List<StateStack<?, ?>> filters = new ArrayList<StateStack<?, ?>>();

    /** Adds a filter. */
    TreeVisitor addFilter(StateStack<?, ?> filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public boolean test(TreeNode node) {
        final Scope scope = node instanceof Scope ? (Scope) node : null;
        if (scope != null) {
            for (StateStack<?, ?> filter : filters) {
                filter.pushMatching(scope);
            }
        }
        for (TreeNode child : visit(node)) {
            child.matches(this);
            // The stop flag ends the walk of the remaining children early, but the pops below
            // still run, so the filters stay balanced.
            if (RuntimeState.stopLoops) {
                break;
            }
        }
        if (scope != null) {
            // Pops run in reverse order of the pushes, so the filters unwind like nested stacks.
            for (int i = filters.size() - 1; i >= 0; i--) {
                filters.get(i).popMatching(scope);
            }
        }
        // Always true, so a caller never sees the walk as a failed match.
        return true;
    }

    /** Handles the node; returns the children to walk into. */
    protected abstract List<TreeNode> visit(TreeNode node);
}
