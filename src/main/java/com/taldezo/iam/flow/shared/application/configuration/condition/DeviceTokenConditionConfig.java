/*
 * Holds the settings for a flow-selection condition that checks device tokens; its only setting is
 * a DeviceTokenSettings reference. Lombok supplies the getter, a builder and both constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Has Device Token",
        description = "Flow selection condition that selects the subflow depending on whether the user has at least one valid and enabled device token.")
@PluginLicenseRestriction(moduleAffiliation = "DeviceToken")
public class DeviceTokenConditionConfig implements FlowConditionConfig {

    /**
     * Mandatory in the plugin metadata, but the no-argument constructor and the builder leave it
     * null until it is set.
     */
    @PluginProperty(optional = false, description = "The device token settings to use.")
    private DeviceTokenSettings deviceTokenSettings;

}
