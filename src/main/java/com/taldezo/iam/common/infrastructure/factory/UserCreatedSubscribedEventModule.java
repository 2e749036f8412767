/*
 * Exposes optional settings for UserCreatedSubscribedEvent, built from the configured matching
 * pattern and context data key. The settings exist only when both values are usable; otherwise an
 * empty Optional is bound.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.event.UserCreatedSubscribedEventConfig;
import com.taldezo.iam.common.domain.model.event.UserCreatedSubscribedEvent;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@ModuleForConfig(UserCreatedSubscribedEventConfig.class)
public final class UserCreatedSubscribedEventModule extends PrivateModule {

    @Exposed
    @Provides
    Optional<UserCreatedSubscribedEvent.UserCreatedSubscribedEventSettings> provideUserCreatedSubscribedEventSettings(
            final UserCreatedSubscribedEventConfig config) {

        // Both parts are required. A null pattern, or a key that StringUtils.isBlank treats as
        // blank (null, empty or only spaces), gives an empty Optional. For example, key "  "
        // disables the settings even when a pattern is set.
        if (config.getMatchingPattern() != null && !StringUtils.isBlank(config.getContextDataKey())) {
            return Optional.of(new UserCreatedSubscribedEvent.UserCreatedSubscribedEventSettings(config.getMatchingPattern(), config.getContextDataKey()));
        }
        return Optional.empty();
    }

    @Override
    protected void configure() {

    }
}
