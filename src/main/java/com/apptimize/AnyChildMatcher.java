package com.apptimize;

/**
 * A view tree node matches a rule under 'any children' when at least one child of the node matches the rule.
 */
public class AnyChildMatcher extends Rule {
    private final Criteria matcher;

    public AnyChildMatcher(Criteria matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean matches(TreeNode node) {
        for (TreeNode childNode : node.getChildren()) {
            if(childNode.matches(matcher)) {
                return true;
            }
        }
        return false;
    }
}
