/*
 * Holds the settings for a flow-selection condition that checks for an OATH OTP token. Its single
 * required setting is taken from the global OATH OTP settings, and Lombok generates the getter,
 * builder and both constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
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
@Plugin(displayName = "Has OATH OTP Token",
        description = "Flow selection condition that selects the subflow depending on whether the user has an active OATH OTP token.")
@PluginLicenseRestriction(moduleAffiliation = {"OathOtp", OathOtpCredentialConditionConfig.MOBILE_OTP})
public class OathOtpCredentialConditionConfig implements FlowConditionConfig {
    // Must be a compile-time constant so that the class-level annotation can use it; it is
    // package-private.
    static final String MOBILE_OTP = "MobileOTP";

    // Mandatory and linked to the global plugin reference globalOathOtpSettings.
    @PluginProperty(optional = false,
            description = "The OATH OTP settings to load the user's OATH OTP information.",
            globalPluginReference = "globalOathOtpSettings")
    private OathOtpSettings oathOtpSettings;

}
