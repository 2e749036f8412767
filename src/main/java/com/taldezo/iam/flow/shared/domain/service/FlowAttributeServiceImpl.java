/*
 * Looks up a flow attribute by its class for the current request. When a flow session exists, the
 * lookup goes to that session's attributes. Without one, only attributes scoped to the user
 * session can be found, read straight from the user session, and any other class yields an empty
 * Optional.
 */
package com.taldezo.iam.flow.shared.domain.service;

import com.taldezo.iam.flow.api.domain.model.session.FlowAttribute;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class FlowAttributeServiceImpl implements FlowAttributeService {

    private final Provider<MultiFlowCapableUserSession> userSession;

    @Inject
    public FlowAttributeServiceImpl(Provider<MultiFlowCapableUserSession> userSession) {
        this.userSession = userSession;
    }

    @Override
    public <T extends FlowAttribute<T>> Optional<T> findAttribute(Class<T> attributeClass) {
        // A present flow session answers every lookup, even for user-session-scoped classes, so
        // the user session's own attributes are not consulted in that case.
        Optional<InternalFlowSession> flowSession = userSession.get().getCurrentFlowSession();
        if (flowSession.isPresent()) {
            return flowSession.get().flowAttributes().tryGetAttribute(attributeClass);
        }
        // without a flow session, only user session scoped attributes can be found
        // any other scope always returns Optional.empty()
        if (UserSessionScopedFlowAttribute.class.isAssignableFrom(attributeClass)){
            @SuppressWarnings("unchecked")
            var typeCastedClass = (Class<UserSessionScopedFlowAttribute<?>>)attributeClass;
            Optional<UserSessionScopedFlowAttribute<?>> userSessionAttribute = userSession.get().findUserSessionAttribute(typeCastedClass);
            @SuppressWarnings("unchecked") // the attribute was looked up by attributeClass, so it is a T
            Optional<T> castedAttribute = (Optional<T>) userSessionAttribute;
            return castedAttribute;
        }
        return Optional.empty();
    }

}
