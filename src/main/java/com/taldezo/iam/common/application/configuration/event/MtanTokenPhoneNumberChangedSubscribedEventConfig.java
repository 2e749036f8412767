/*
 * Empty plugin event configuration with no properties, buildable through Lombok; it implements the
 * Loginapp and Adminapp user event markers, so both applications can subscribe to it.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@Plugin(displayName = "MTAN Token Phone Number Changed",
		description = "Event that is triggered by the change of an mTAN Token phone number.")
public class MtanTokenPhoneNumberChangedSubscribedEventConfig implements LoginappUserSubscribedEventConfig, AdminappUserSubscribedEventConfig {
}
