/*
 * Passes password changes to the PasswordChangeStep of the flow from
 * FlowProvider.getCurrentOrStartNew(). Two overloads are offered, one with the old password and
 * one without, and both return the flow's FlowResult.
 */
package com.taldezo.iam.authentication.application.service.password;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordChangeStep;

import jakarta.inject.Inject;

public final class PasswordChange {

	private final FlowProvider flowProvider;

	@Inject
	public PasswordChange(FlowProvider flowProvider) {
		this.flowProvider = flowProvider;
	}

	public FlowResult changePassword(Password oldPassword, Password newPassword) {
		return (flowProvider.getCurrentOrStartNew().execute(step -> step.changePassword(oldPassword, newPassword), PasswordChangeStep.class));
	}

	/**
	 * Calls the single-argument changePassword on the step, so no old password is passed; the
	 * caller chooses which overload applies.
	 */
	public FlowResult changePassword(Password newPassword) {
		return (flowProvider.getCurrentOrStartNew().execute(step -> step.changePassword(newPassword), PasswordChangeStep.class));
	}
}
