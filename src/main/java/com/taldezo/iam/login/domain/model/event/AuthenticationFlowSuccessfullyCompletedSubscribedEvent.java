/*
 * Subscribes the login app to one event type, given as a fully qualified class name string. A
 * ClassNameEventHandler constructed from that string decides canHandle, while subscribedEventClass
 * returns the string itself, so both methods depend on the single CANONICAL_NAME constant.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.ClassNameEventHandler;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;
import com.taldezo.iam.login.application.configuration.event.AuthenticationFlowSuccessfullyCompletedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(AuthenticationFlowSuccessfullyCompletedSubscribedEventConfig.class)
public class AuthenticationFlowSuccessfullyCompletedSubscribedEvent implements LoginappSubscribedEvent {

    /**
     * The name must be written exactly, with the full package path; the compiler does not check
     * it.
     */
    private static final String CANONICAL_NAME =
            "com.taldezo.iam.authentication.api.domain.model.event.AuthenticationFlowSuccessfullyCompleted";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public AuthenticationFlowSuccessfullyCompletedSubscribedEvent() {
    }

    /**
     * No state is kept between calls, and the answer depends only on the handler built from the
     * constant.
     */
    @Override
    public boolean canHandle(final DomainEvent event) {
        return classNameHandler.canHandle(event);
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }
}
