/*
 * Defines the fixed FlowId of the legacy password reset flow as a shared constant.
 */
package com.taldezo.iam.publicselfservice.application.configuration.flow;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;

public interface PasswordResetLegacyFlow {

	FlowId LEGACY_PASSWORD_RESET_FLOW_ID = new FlowId("default-password-reset-flow");
}
