/*
 * Narrows SubscribedEvent into the subscription type linked to LoginappSubscribedEventConfig,
 * adding a way to read which event class an implementation matches.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.common.application.configuration.event.LoginappSubscribedEventConfig;
import com.google.common.annotations.VisibleForTesting;

@LogicForConfig(LoginappSubscribedEventConfig.class)
public interface LoginappSubscribedEvent extends SubscribedEvent {

    /**
     * Returns the fully qualified event class name an implementation subscribes to; Guava's
     * annotation marks it as exposed for tests.
     */
    @VisibleForTesting
    String subscribedEventClass();
}
