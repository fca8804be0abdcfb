/*
 * A stack of states that starts with one given state at the bottom. pushMatching computes and
 * pushes a state only for scopes of the configured type V, and popMatching pops only for such
 * scopes, so callers must pair each push with a pop on the same scope to keep the stack balanced.
 * current peeks at the top.
 */
package com.apptimize;

import java.util.Stack;

public abstract class StateStack<V, S> {
    protected abstract S computeState(V pushed);

    public void pushMatching(Scope pushed) {
        if (type.isInstance(pushed)) {
            V matched = type.cast(pushed);
            S state = computeState(matched);
            stack.push(state);
        }
    }

    public S current() {
        return stack.peek();
    }

    public void popMatching(Scope popped) {
        if (type.isInstance(popped)) {
			stack.pop();
        }
    }

	/**
	 * The initial state is pushed first, so current works before any scope is pushed; popping more
	 * times than was pushed removes it, and peek then throws EmptyStackException.
	 */
	public StateStack(Class<V> type, S top) {
		this.type = type;
		stack.push(top);
	}

	private Stack<S> stack = new Stack<>();
	private Class<V> type;
	public static boolean verbose;
}
