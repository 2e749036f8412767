/*
 * Marker event source for service-container task events; it adds no members.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;

public final class ServiceContainerTaskEventSource implements EventSource {
}
