/*
 * Empty plugin event configuration with no properties, implementing only the Loginapp user event
 * marker and restricted by license to the OathOtp module. Its display name comes from a public
 * constant in the same class, imported statically so the annotation can use it unqualified.
 */
package com.taldezo.iam.common.application.configuration.event;

import static com.taldezo.iam.common.application.configuration.event.OathOtpSecretAddedSubscribedEventConfig.OATH_OTP_SECRET_ADDED_DISPLAY_NAME;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@Plugin(displayName = OATH_OTP_SECRET_ADDED_DISPLAY_NAME,
		description = """
				<p>Event that is triggered by a user activating a new OATH OTP device.
				Technically, it is triggered when a new shared secret is persisted for the user.</p>
				<p>Consult the "OATH OTP Activation Step" for details.</p>
				""")
@PluginLicenseRestriction(moduleAffiliation = "OathOtp")
public class OathOtpSecretAddedSubscribedEventConfig implements LoginappUserSubscribedEventConfig {

	/**
	 * Used as the plugin display name above; changing it changes the name shown for this event
	 * wherever the constant is read.
	 */
	public static final String OATH_OTP_SECRET_ADDED_DISPLAY_NAME = "OATH OTP Secret Added";

}
