/*
 * Two states that UserSession.getStatus reports: ACTIVE or TERMINATED.
 */
package com.taldezo.iam.flow.shared.api.domain.model.session;

public enum UserSessionStatus {
	ACTIVE,
	TERMINATED
}
