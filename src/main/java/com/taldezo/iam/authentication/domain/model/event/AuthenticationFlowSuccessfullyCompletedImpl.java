/*
 * Event recording that an authentication flow finished successfully, carrying the user identity
 * and the authentication methods used. The base user event gets a fixed display name and the
 * user's id, and the type comes from LoginEventTypes.
 */
package com.taldezo.iam.authentication.domain.model.event;

import com.taldezo.iam.authentication.api.domain.model.event.AuthenticationFlowSuccessfullyCompleted;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.event.AbstractUserEvent;
import com.taldezo.iam.login.domain.model.event.LoginEventTypes;

import java.util.Collection;

import lombok.Getter;

/**
 * The event is fired if the authentication flow has been successfully completed.
 */
public final class AuthenticationFlowSuccessfullyCompletedImpl extends AbstractUserEvent implements AuthenticationFlowSuccessfullyCompleted {

    @Getter private final Collection<AuthenticationMethod> authenticationMethods;
    @Getter private final UserIdentity userIdentity;

    public AuthenticationFlowSuccessfullyCompletedImpl(EventCreationData eventCreationData,
                                                       UserIdentity userIdentity,
                                                       Collection<AuthenticationMethod> authenticationMethods) {
        // userIdentity must not be null, because id() is called on it here before any field is
        // set.
        super(eventCreationData, "Authentication Flow Successfully Completed", userIdentity.id());
        this.userIdentity = userIdentity;
        // The collection reference is stored as passed, so later changes the caller makes to it
        // show up through getAuthenticationMethods.
        this.authenticationMethods = authenticationMethods;
    }

    @Override
    public EventType type() {
        return LoginEventTypes.AUTHENTICATION_FLOW_SUCCESSFULLY_COMPLETED;
    }


}
