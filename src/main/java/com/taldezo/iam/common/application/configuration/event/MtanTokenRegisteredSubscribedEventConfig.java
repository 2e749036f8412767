/*
 * Empty plugin event configuration with no properties; Lombok supplies a builder and a no-argument
 * constructor, and it implements both the Loginapp and Adminapp user event markers.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@Plugin(displayName = "MTAN Token Registered", description = "Event that is triggered by a completed registration of an MTAN Token.")
public class MtanTokenRegisteredSubscribedEventConfig implements LoginappUserSubscribedEventConfig, AdminappUserSubscribedEventConfig {
}
