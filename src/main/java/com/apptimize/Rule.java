/*
 * test delegates to matches, so a subclass implements only matches.
 */
package com.apptimize;

/** Criteria written as a match on a node; rules nest, as a rule is itself criteria. */
public abstract class Rule implements Criteria {
    public abstract boolean matches(TreeNode node);

    @Override
    public boolean test(TreeNode node) {
        return matches(node);
    }
}
