/*
 * Reports which user identity finished an authentication flow and which authentication methods
 * were used, extending the UserEvent contract.
 */
package com.taldezo.iam.authentication.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Collection;

/**
 * Domain event published when an authentication flow is completed successfully.
 */
public interface AuthenticationFlowSuccessfullyCompleted extends UserEvent {
	UserIdentity userIdentity();

	/**
	 * Declared as a Collection, so callers should assume neither ordering nor uniqueness.
	 */
	Collection<AuthenticationMethod> authenticationMethods();
}
