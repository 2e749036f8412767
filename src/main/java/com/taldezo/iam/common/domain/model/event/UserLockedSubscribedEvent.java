/*
 * Accepts a domain event for handling only when its class name is UserLocked and its lock reason's
 * resource key fully matches a regex. The regex comes from the injected Provider on each check.
 * This handler has no empty-settings case: the provider has to supply a pattern, because the
 * result of get() is used directly.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.UserLocked;
import com.taldezo.iam.common.application.configuration.event.UserLockedSubscribedEventConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.regex.Pattern;

@LogicForConfig(UserLockedSubscribedEventConfig.class)
public class UserLockedSubscribedEvent implements LoginappSubscribedEvent, AdminappSubscribedEvent {

    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.UserLocked";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    /**
     * Read on every call to canHandle, so the pattern the provider supplies at that moment decides
     * the result.
     */
    private final Provider<Pattern> reasonFilter;

    @Inject
    public UserLockedSubscribedEvent(Provider<Pattern> reasonFilter) {
        this.reasonFilter = reasonFilter;
    }

    @Override
    public boolean canHandle(DomainEvent event) {
        return classNameHandler.canHandle(event) && filter(event);
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }

    private boolean filter(DomainEvent event) {
        return event instanceof UserLocked && lockReasonMatchesPattern((UserLocked) event);
    }

    private boolean lockReasonMatchesPattern(UserLocked event) {
        // Whole-key match: pattern "LOCK_.*" accepts the key "LOCK_X", but pattern "X" rejects it.
        return reasonFilter.get().matcher(event.lockReason().getResourceKey()).matches();
    }
}
