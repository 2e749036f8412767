/*
 * Configures a device-ID provider that returns all of the current user's Airlock 2FA devices
 * except the most recently registered one. initialize runs after configuration activation. It
 * wraps a most-recently-registered predicate in a logical not and installs it as the only filter
 * of a customizable provider config, which getPreconfiguredProviderConfig returns. The cooldown
 * flag defaults to true and is reported through isRespectCooldownPeriod.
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

@Plugin(description = "This plugin returns the IDs of all the Airlock 2FA devices of the current user except for the Airlock 2FA device which has been registered most recently.<p>In case no Airlock 2FA account is associated with the current user, no device IDs are returned.</p><p><b>Use case:</b> This plugin can be used to enforce a single-device policy, meaning a user must only be able to use a single device simultaneously. For this, in any flow allowing the user to authenticate with Airlock 2FA, this plugin must be used with an 'Airlock 2FA Delete Devices Step' upfront.", displayName = "All Devices Except Most Recently Registered")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
@AllArgsConstructor
public class AllAirlock2FADevicesExceptMostRecentlyRegisteredProviderConfig extends CommonDefaultAirlock2FADeviceIdsProviderConfig
{
	public static final String ALL_DEVICES_EXCEPT_MOST_RECENTLY_REGISTERED = "All Devices Except Most Recently Registered";

	/**
	 * Null until initialize runs, unless set through the all-args constructor, so callers must not
	 * read it before activation.
	 */
	private CustomizableAirlock2FADeviceIdsProviderConfig preconfiguredProviderConfig;

	/**
	 * Per the description, cooldown devices are also ignored when choosing the newest. With A
	 * newest but in cooldown and B older, B counts as newest and is excluded, while A is withheld
	 * for its cooldown, so nothing is returned.
	 */
	@BooleanProperty(displayName = "Respect Cooldown Period", description = "<p>If enabled, devices in cooldown are never returned and do not count towards determining the latest registered device.</p>", defaultValue = "true", optional = true)
	private boolean respectCooldownPeriod;

	/**
	 * Sets only the settings and the cooldown flag; the filter config is left for initialize.
	 */
	@Builder
	private AllAirlock2FADevicesExceptMostRecentlyRegisteredProviderConfig(Airlock2FASettings airlock2FASettings,
	                                                                      boolean respectCooldownPeriod)
	{
		super(airlock2FASettings);
		this.respectCooldownPeriod = respectCooldownPeriod;
	}

	@AfterConfigActivation
	void initialize()
	{
		final Airlock2FAMostRecentlyRegisteredDevicePredicateConfig newestDevice =
				PluginPropertyBuilderInitializer.builder(Airlock2FAMostRecentlyRegisteredDevicePredicateConfig.Airlock2FAMostRecentlyRegisteredDevicePredicateConfigBuilder.class).build();
		// Negation turns the newest-device test into a filter that keeps every other device.
		final Airlock2FADeviceLogicalNotPredicateConfig notNewestDevice =
				PluginPropertyBuilderInitializer.builder(Airlock2FADeviceLogicalNotPredicateConfig.Airlock2FADeviceLogicalNotPredicateConfigBuilder.class)
						.devicePredicate(newestDevice).build();

		// With this single filter, a user with exactly one device gets no IDs, since that device
		// is the newest.
		preconfiguredProviderConfig = this.getCustomizableDeviceIdsProviderBuilder().deviceFilter(notNewestDevice).build();
	}

	@Override
	public CustomizableAirlock2FADeviceIdsProviderConfig getPreconfiguredProviderConfig()
	{
		return preconfiguredProviderConfig;
	}

	@Override
	public boolean isRespectCooldownPeriod()
	{
		return respectCooldownPeriod;
	}
}
