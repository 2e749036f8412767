/*
 * Narrows DomainEventSubscriber to UserEvent under a distinct type name, adding no members of its
 * own.
 */
package com.taldezo.iam.common.domain.service.gateway;

import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;

public interface GatewaySessionTerminatorEventSubscriber extends DomainEventSubscriber<UserEvent> {
}
