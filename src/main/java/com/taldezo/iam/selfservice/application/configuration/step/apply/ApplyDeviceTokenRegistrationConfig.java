/*
 * Plugin configuration of the apply-changes handler that registers device tokens. It carries only
 * the mandatory device token settings, exposed through a Lombok getter, and its type is
 * license-restricted to the DeviceToken module affiliation.
 */
package com.taldezo.iam.selfservice.application.configuration.step.apply;

import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyChangeHandlerConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Applies the device token registration of a flow (a handler of the Apply Changes Step). The settings name the
 * token data provider and the validity of newly registered tokens; ApplyDeviceTokenRegistrationChangeModule
 * builds the device token repository from them.
 */
@Plugin(displayName = "Apply Device Token Registration",
        description = "Registers the device token of the user with the configured device token settings.")
@PluginLicenseRestriction(moduleAffiliation = "DeviceToken")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ApplyDeviceTokenRegistrationConfig implements ApplyChangeHandlerConfig {

    /**
     * Mandatory: it has no default, and construction by the builder or the no-argument constructor
     * leaves it null until it is set. The Lombok builder method is deviceTokenSettings(...).
     */
    @Getter
    @PluginProperty(description = "Settings of the device tokens to register.", optional = false)
    private DeviceTokenSettings deviceTokenSettings;
}
