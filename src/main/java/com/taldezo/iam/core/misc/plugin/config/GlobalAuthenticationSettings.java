/*
 * Groups the optional global settings for five second-factor methods into one plugin-configuration
 * class, so each can be configured once and shared. Each field carries a plugin-property
 * annotation describing how it is shown, plus an id under which it is declared as a global plugin
 * property. Four of the five also carry a license restriction naming one or more modules.
 * Instances are built through the Lombok builder or the generated constructors, and the class
 * holds no logic of its own.
 */
package com.taldezo.iam.core.misc.plugin.config;

import com.taldezo.iam.core.application.configuration.airlock2fa.Airlock2FAGlobalSettings;
import com.taldezo.iam.core.application.configuration.fido.FidoGlobalSettings;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanSettings;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GlobalPluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Main Authentication Settings",
		description = "Configures the most important authentication settings. Note that more detailed settings can be specified in the specific modules (e.g. login application, admin application).")
@Builder @AllArgsConstructor @NoArgsConstructor
public final class GlobalAuthenticationSettings {

	public static final String GLOBAL_AIRLOCK_2FA_SETTINGS_IDENTIFIER = "globalAirlock2FASettings";
	public static final String GLOBAL_FIDO_SETTINGS_IDENTIFIER = "globalFidoSettings";
	public static final String GLOBAL_MTAN_SETTINGS_IDENTIFIER = "globalMtanSettings";
	public static final String GLOBAL_CRONTO_SETTINGS_IDENTIFIER = "globalCrontoSettings";
	public static final String GLOBAL_OATH_OTP_SETTINGS_IDENTIFIER = "globalOathOtpSettings";

	/**
	 * Like every property in this class, it is optional and without context support. It sets
	 * disableTypeCheck, as the FIDO property does, while the MTAN, Cronto and OATH OTP properties
	 * keep the annotation's default.
	 */
	@PluginProperty(displayName = "Airlock 2FA Settings",
			description = "Main settings for Airlock 2FA authentication, migration and management. Used in various components of Airlock IAM.",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_AIRLOCK_2FA_SETTINGS_IDENTIFIER, disableTypeCheck = true)
	@PluginPropertyLicenseRestriction(moduleAffiliation = "Airlock2FA")
	private Airlock2FAGlobalSettings airlock2FASettings;

	@PluginProperty(displayName = "FIDO Settings",
			description = "Main settings for FIDO authentication, migration and management. Used in various components of Airlock IAM.",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_FIDO_SETTINGS_IDENTIFIER, disableTypeCheck = true)
	@PluginPropertyLicenseRestriction(moduleAffiliation = "FIDO")
	private FidoGlobalSettings fidoSettings;

	/**
	 * This is the only property in this class with no license restriction, so it is not tied to
	 * any module affiliation.
	 */
	@PluginProperty(displayName = "MTAN/SMS Settings",
			description = "Main settings for MTAN/SMS authentication, registration and management. Used in various components of Airlock IAM.",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_MTAN_SETTINGS_IDENTIFIER)
	private MtanSettings mtanSettings;

	@PluginProperty(displayName = "CrontoSign Settings",
			description = "Main settings for CrontoSign (PhotoTAN) authentication, registration and management. Used in various components of Airlock IAM.",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_CRONTO_SETTINGS_IDENTIFIER)
	@PluginPropertyLicenseRestriction(moduleAffiliation = "Cronto")
	private CrontoHandler crontoSignSettings;

	/**
	 * The license restriction here lists two module affiliations rather than one.
	 */
	@PluginProperty(displayName = "OATH OTP Settings",
			description = "Main settings for OATH OTP authentication (mobile app generating OTP codes), registration and management. Used in various components of Airlock IAM.",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_OATH_OTP_SETTINGS_IDENTIFIER)
	@PluginPropertyLicenseRestriction(moduleAffiliation = { "OathOtp", "MobileOTP" })
	private OathOtpSettings oathOtpSettings;

}
