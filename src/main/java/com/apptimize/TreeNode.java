/*
 * Tree node interface: children for walking, and matches for double dispatch to criteria.
 */
package com.apptimize;

import java.util.List;

/** A node of the experiment tree. */
public interface TreeNode {
    List<TreeNode> getChildren();

    /** Hands this node to the criteria and returns its answer. */
    boolean matches(Criteria criteria);
}
