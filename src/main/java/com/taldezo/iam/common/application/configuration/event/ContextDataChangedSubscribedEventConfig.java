/*
 * Configures subscription to user context data change events in both the Loginapp and the
 * Adminapp, with one optional regex that filters which changes a subscriber handles.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * Event configuration for an event triggered by a change in user's context data.
 */
@Plugin(
        description = "Event that is published when a user's context data is changed.",
        displayName = "Context Data Changed")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
public final class ContextDataChangedSubscribedEventConfig implements LoginappUserSubscribedEventConfig,
        AdminappUserSubscribedEventConfig {

    /**
     * When built through the builder or the no-args constructor without a value, the field is
     * null, and the .* default comes from the plugin annotation; for example "street.*" accepts a
     * change to streetNumber but not one to surname.
     */
    @RegexProperty(optional = true,
                   description = "The event is only handled by this subscriber, if at least one of the changed context data" +
                           " fields matches this pattern.",
                   exampleValues = {"surname", "street.*", ".*name"}, defaultValue = ".*")
    private Pattern fieldNamePattern;
}
