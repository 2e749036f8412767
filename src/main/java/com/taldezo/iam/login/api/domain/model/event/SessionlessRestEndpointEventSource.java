package com.taldezo.iam.login.api.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;

/**
 * {@link EventSource} that is not related to any specific integration context and not related to user. For example makes sense for events related to technical
 * maintenance.
 */
public interface SessionlessRestEndpointEventSource extends EventSource {

}
