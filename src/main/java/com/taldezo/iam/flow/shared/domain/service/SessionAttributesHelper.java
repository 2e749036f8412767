package com.taldezo.iam.flow.shared.domain.service;

import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class SessionAttributesHelper {

    public static void takeOverAttributesFromUserSessionToFlowSession(UserSession userSession, InternalFlowSession flowSession) {
        // Copies every user session attribute into the flow session through putOrMergeAttribute.
        userSession.userSessionAttributes().forEach(flowSession.flowAttributes()::putOrMergeAttribute);
    }

    /**
     * Collects all {@link UserSessionScopedFlowAttribute}s from the given FlowSession and adds them to the UserSession.
     * Attributes of other scopes stay in the FlowSession and vanish together with the FlowSession.
     */
    public static void takeOverAttributesFromFlowSessionToUserSession(InternalFlowSession flowSession, UserSession userSession) {
        flowSession.flowAttributes().values()
                .filter(UserSessionScopedFlowAttribute.class::isInstance)
                .map(UserSessionScopedFlowAttribute.class::cast)
                .forEach(userSession::addUserSessionAttribute);
    }


    private SessionAttributesHelper() {
    }
}
