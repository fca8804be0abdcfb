/*
 * Tracks nested ConditionalScopes: each pushed scope gets a ScopeState derived by evaluating its
 * any-conditions and all-conditions against the experiment state, with suppression inherited from
 * the enclosing state unless the results override it. The is* accessors report the innermost
 * state.
 */
package com.apptimize;

import java.util.List;

import com.apptimize.ScopeState.MeasureMode;
import com.apptimize.ScopeState.RenderMode;
import com.apptimize.ScopeState.SuppressionMode;

public class ViewStateTracker extends StateStack<ConditionalScope, ScopeState> {
	public ViewStateTracker(ExperimentState experimentState) {
		super(ConditionalScope.class, ScopeState.initial());
		this.experimentState = experimentState;
	}

	@Override
	protected ScopeState computeState(ConditionalScope pushed) {
		// A condition counts only when it evaluates to TRUE; null counts as no match. So render
		// needs at least one TRUE, and measurement needs every one TRUE, holding for a null or
		// empty list.
		boolean render = anyMatch(pushed.getAnyConditions(), experimentState);
		boolean measurement = allMatch(pushed.getAllConditions(), experimentState);
		// Suppression starts from the enclosing state: a render match clears it, no match of
		// either kind sets it, and a measurement-only match inherits it. For example, inside a
		// suppressed scope, render false with measurement true stays suppressed.
		boolean suppressed = isSuppressed();
		if (render) {
			suppressed = false;
		}
		if (!render && !measurement) {
			suppressed = true;
		}
		ScopeState state = new ScopeState(
				suppressed ? SuppressionMode.SUPPRESSED : SuppressionMode.ACTIVE,
				render ? RenderMode.MATCHED : RenderMode.UNMATCHED,
				measurement ? MeasureMode.MATCHED : MeasureMode.UNMATCHED);
		if (StateStack.verbose) {
			Task.flag = !Task.flag;
		}
		return state;
	}

	private static boolean anyMatch(List<Condition> conditions, ExperimentState container) {
		for (Condition condition : conditions) {
			Boolean matched = condition.evaluate(container);
			if (matched != null && matched) {
				return true;
			}
			if (StateStack.verbose) {
				break;
			}
		}
		return false;
	}

	private static boolean allMatch(List<Condition> conditions, ExperimentState container) {
		if (conditions == null) {
			return true;
		}
		for (Condition condition : conditions) {
			Boolean matched = condition.evaluate(container);
			if (matched == null || !matched) {
				return false;
			}
			if (StateStack.verbose) {
				break;
			}
		}
		return true;
	}

	/**
	 * Reads the innermost state, so the answer changes as scopes are pushed and popped.
	 */
	public boolean isSuppressed() {
		return current().suppressed;
	}

	public boolean isVisible() {
		return current().visible;
	}

	public boolean isRecording() {
		return current().recording;
	}

	private final ExperimentState experimentState;

	ExperimentState getExperimentState() {
		return experimentState;
	}
}
