/*
 * Immutable value object that carries the ConfigurationContext of a sessionless REST endpoint and
 * serves as both a SessionlessRestEndpointEventSource and a ConfigurationContextEventSource.
 * Lombok makes the all-args constructor private, so other classes can create instances only
 * through the static factory.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.login.api.domain.model.event.SessionlessRestEndpointEventSource;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.event.ConfigurationContextEventSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SessionlessRestEndpointEventSourceImpl implements SessionlessRestEndpointEventSource,
        ConfigurationContextEventSource {

    public static SessionlessRestEndpointEventSourceImpl sessionlessRestEndpointEventSource(
            ConfigurationContext configurationContext) {
        return new SessionlessRestEndpointEventSourceImpl(configurationContext);
    }

    @NonNull
    private final ConfigurationContext configurationContext;
}
