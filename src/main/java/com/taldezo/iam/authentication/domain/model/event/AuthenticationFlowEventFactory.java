/*
 * Declares how code publishes the event for a completed authentication flow, given the user
 * identity and the authentication methods used.
 */
package com.taldezo.iam.authentication.domain.model.event;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Collection;

public interface AuthenticationFlowEventFactory {

    void publishAuthenticationFlowSuccessfullyCompletedEvent(UserIdentity userIdentity, Collection<AuthenticationMethod> authenticationMethods);
}
