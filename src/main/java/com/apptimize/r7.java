package com.apptimize;

import java.util.List;

/**
 * Walks the tree for the rule variables: each experiment group reached is handed to the rule set.
 */
class r7 extends TreeVisitor {
    private final mn ruleSet;

    r7(mn ruleSet) {
        this.ruleSet = ruleSet;
    }

    @Override
    protected List<TreeNode> visit(TreeNode node) {
        if (node instanceof ExperimentGroup) {
            ruleSet.apply();
        }
        return node.getChildren();
    }
}
