/*
 * Decides whether a published event reaches login and admin app subscribers: it must be a context
 * data change that touches a configured field. canHandle first applies the class-name check, and
 * then requires at least one change whose name fully matches the injected pattern.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.ContextDataChanged;
import com.taldezo.iam.common.application.configuration.event.ContextDataChangedSubscribedEventConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.regex.Pattern;

@LogicForConfig(ContextDataChangedSubscribedEventConfig.class)
public final class ContextDataChangedSubscribedEvent
    implements LoginappSubscribedEvent, AdminappSubscribedEvent {
    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.ContextDataChanged";
    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    /**
     * get() is called for every name tested rather than once at construction.
     */
    private final Provider<Pattern> fieldNamePattern;

    @Inject
    public ContextDataChangedSubscribedEvent(final Provider<Pattern> fieldNamePattern) {
        this.fieldNamePattern = fieldNamePattern;
    }

    @Override
    public boolean canHandle(final DomainEvent event) {
        return classNameHandler.canHandle(event) && filter(event);
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }

    private boolean filter(final DomainEvent event) {
        return event instanceof ContextDataChanged changedContextDataEvent && fieldMatchesPattern(changedContextDataEvent);
    }

    private boolean fieldMatchesPattern(final ContextDataChanged event) {
        // matches() needs the whole name to fit, so pattern "email.*" accepts "emailVerified"
        // while pattern "email" rejects it; anyMatch stops at the first hit.
        return event.changes().stream()
            .map(ContextDataChanged.ContextDataChange::name)
            .anyMatch(name -> fieldNamePattern.get().matcher(name).matches());
    }
}
