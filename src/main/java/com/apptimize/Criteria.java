/*
 * A predicate over TreeNode, used to pick out nodes.
 */
package com.apptimize;

/** A test applied to the nodes of the experiment tree. */
public interface Criteria {
    boolean test(TreeNode node);
}
