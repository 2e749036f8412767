/*
 * Decides whether a domain event is a user-creation event to be handled by both subscriber
 * interfaces it implements. canHandle first applies the class-name check for the UserCreated
 * canonical name, then confirms the event is a UserCreated and runs the context filter. With no
 * settings, every UserCreated event passes. With settings, one context data value, looked up by
 * the configured key, must fully match the configured regex. The settings are read through the
 * Provider on each check, not fixed at construction.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.event.UserCreated;
import com.taldezo.iam.common.application.configuration.event.UserCreatedSubscribedEventConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.NonNull;

@LogicForConfig(UserCreatedSubscribedEventConfig.class)
public final class UserCreatedSubscribedEvent implements AdminappSubscribedEvent, LoginappSubscribedEvent {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserCreatedSubscribedEvent.class);

    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.UserCreated";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);
    /**
     * An empty Optional turns context filtering off, so contextMatch returns true without reading
     * any context data.
     */
    private final Provider<Optional<UserCreatedSubscribedEventSettings>> settings;

    @Inject
    public UserCreatedSubscribedEvent(Provider<Optional<UserCreatedSubscribedEventSettings>> settings) {
        this.settings = settings;
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }

    @Override
    public boolean canHandle(DomainEvent event) {
        // The && short-circuits, so the instanceof test and the regex filter run only for events
        // that pass the class-name check.
        return classNameHandler.canHandle(event) && filter(event);
    }

    private boolean filter(DomainEvent event) {
        return event instanceof UserCreated userCreatedEvent && contextMatch(userCreatedEvent);
    }

    private boolean contextMatch(UserCreated event) {
        if (settings.get().isEmpty()) {
            return true;
        }
        final var matchingPattern = settings.get().get().matchingPattern;
        final var contextDataKey = settings.get().get().contextDataKey;
        final var contextDataItem = event.contextData().find(contextDataKey);
        // A missing key only produces a debug log line; the check goes on with an empty value
        // rather than rejecting the event outright.
        if (contextDataItem.isEmpty()) {
            LOG.debug("Context value for key '%s' not available, defaulting to empty string."
                .formatted(contextDataKey));
        }
        // A missing item and a null value both become "", so a pattern such as ".*" still accepts
        // the event while a pattern such as ".+" rejects it.
        final var contextDataValue = contextDataItem
            .map(ContextDataItem::getValue)
            .map(v -> Objects.toString(v, ""))
            .orElse("");
        // matches() needs the whole value to match: pattern "ab" accepts "ab" but rejects "abc".
        final boolean isMatch = matchingPattern.matcher(contextDataValue).matches();
        if (isMatch) {
            LOG.debug("Context value for key '%s' is matched by pattern '%s'. Handling event."
                .formatted(contextDataKey, matchingPattern.toString()));
        } else {
            LOG.debug("Context value for key '%s' is not matched by pattern '%s'. Not handling event."
                .formatted(contextDataKey, matchingPattern.toString()));
        }
        return isMatch;
    }

    public record UserCreatedSubscribedEventSettings(@NonNull Pattern matchingPattern, @NonNull String contextDataKey) {
    }
}
