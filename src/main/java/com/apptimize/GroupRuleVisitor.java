/*
 * A tree visitor that calls the rule set's apply at every experiment group it reaches and descends
 * into every node's children. apply reads the group from its filter, not from the node passed
 * here.
 */
package com.apptimize;

import java.util.List;

/**
 * Walks the tree for the rule variables: each experiment group reached is handed to the rule set.
 */
class GroupRuleVisitor extends TreeVisitor {
    private final GroupRuleSet ruleSet;

    GroupRuleVisitor(GroupRuleSet ruleSet) {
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
