/*
 * Configures a device-ID provider that returns the Airlock 2FA app device used for login, and
 * returns nothing when that device is the user's only app device. initialize runs after
 * configuration activation. It combines three device predicates into a customizable provider
 * config: is an app device, is not the single device, and was used for login.
 * getPreconfiguredProviderConfig then hands that config out. The cooldown flag is reported through
 * isRespectCooldownPeriod, and its property default here is false.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "This plugin returns the ID of the Airlock 2FA App device which has been used for login in an "
		+ "authentication flow of the current user session.<br>This provider returns nothing in case the login device is the "
		+ "only App device of the user or the login device is not an App device, e.g. Hardware device.<p>"
		+ "In case no Airlock 2FA account is associated with the current user, no device IDs are returned.</p><p><b>Note:</b>"
		+ " This plugin should only be used in authentication and protected self-service flows since the other flows do not"
		+ " contain information on the last device used for login.<p><b>Use case:</b> This plugin is designed to facilitate"
		+ " the secure migration of users from the Airlock 2FA app to either an alternative 2FA app or a new business app that"
		+ " includes built-in two-factor authentication using the Futurae Mobile SDK (One App solution). In contrast "
		+ "to the 'All Devices Except Registered In Flow' plugin, this plugin does <b>not delete all</b> old tokens "
		+ "during a migration but only the one used in this session. This is beneficial when a user has multiple devices, "
		+ "and you want to avoid unintended deletions that could disrupt access from other devices. </br>For this use case, "
		+ "the plugin should be used with an 'Airlock 2FA Delete Devices Step' which is configured after the step activating the new Airlock 2FA device.</p>", displayName = "App Device Used For Login Unless Last App Device")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
@AllArgsConstructor
public class Airlock2FALoginDeviceUnlessLastDeviceIdProviderConfig extends CommonDefaultAirlock2FADeviceIdsProviderConfig
{
	// Same text as the displayName in the @Plugin annotation above, so renaming one without the
	// other lets the two names drift apart.
	public static final String APP_DEVICE_USED_FOR_LOGIN_UNLESS_LAST_APP_DEVICE = "App Device Used For Login Unless Last App Device";

	// Stays null until initialize runs, unless set through the all-args constructor, so
	// getPreconfiguredProviderConfig returns null before configuration activation.
	private CustomizableAirlock2FADeviceIdsProviderConfig preconfiguredProviderConfig;

	// Defaults to false here, while both sibling provider configs default to true; the value is
	// read back only through isRespectCooldownPeriod.
	@BooleanProperty(displayName = "Respect Cooldown Period", description = "<p>If enabled, devices in cooldown are never"
			+ " returned. Consequently, if the login device is in cooldown or if there is only one device which is not in cooldown, no devices are returned.</p>", defaultValue = "false", optional = true)
	private boolean respectCooldownPeriod;

	// Builder entry point that sets only the settings and the cooldown flag, leaving
	// preconfiguredProviderConfig for initialize to fill.
	@Builder
	private Airlock2FALoginDeviceUnlessLastDeviceIdProviderConfig(Airlock2FASettings airlock2FASettings,
	                                                              boolean respectCooldownPeriod)
	{
		super(airlock2FASettings);
		this.respectCooldownPeriod = respectCooldownPeriod;
	}

	// Marked to run after config activation; each call builds fresh predicate instances and
	// replaces preconfiguredProviderConfig.
	@AfterConfigActivation
	void initialize()
	{
		final Airlock2FADeviceUsedForLoginPredicateConfig deviceWasUsedForLogin =
				PluginPropertyBuilderInitializer.builder(Airlock2FADeviceUsedForLoginPredicateConfig.Airlock2FADeviceUsedForLoginPredicateConfigBuilder.class).build();

		// Added as the first filter, so if filters apply in turn, as the single-device description
		// implies, non-app devices are gone before the single-device check. For example, a user
		// with one app device and one hardware device has only the app device left, which is
		// single, so nothing is returned.
		final Airlock2FAAppDevicePredicateConfig isAppDevice =
				PluginPropertyBuilderInitializer.builder(Airlock2FAAppDevicePredicateConfig.Airlock2FAAppDevicePredicateConfigBuilder.class).build();

		final Airlock2FASingleDevicePredicateConfig singleDevice =
				PluginPropertyBuilderInitializer.builder(Airlock2FASingleDevicePredicateConfig.Airlock2FASingleDevicePredicateConfigBuilder.class).build();
		// Negates the single-device predicate, so a device passes only when it is not the sole
		// device in the list being filtered.
		final Airlock2FADeviceLogicalNotPredicateConfig notSingleDevice =
				PluginPropertyBuilderInitializer.builder(Airlock2FADeviceLogicalNotPredicateConfig.Airlock2FADeviceLogicalNotPredicateConfigBuilder.class)
						.devicePredicate(singleDevice).build();

		// only the login device, and only if it is an app device and not the last remaining one
		preconfiguredProviderConfig = this.getCustomizableDeviceIdsProviderBuilder().deviceFilter(isAppDevice).deviceFilter(notSingleDevice).deviceFilter(deviceWasUsedForLogin).build();
	}

	@Override
	public CustomizableAirlock2FADeviceIdsProviderConfig getPreconfiguredProviderConfig()
	{
		return preconfiguredProviderConfig;
	}

	// Per the property description, when true a login device in cooldown, or only one device
	// outside cooldown, leads to no device being returned.
	@Override
	public boolean isRespectCooldownPeriod()
	{
		return respectCooldownPeriod;
	}
}
