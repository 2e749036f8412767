/*
 * Configures a device-ID provider that returns all of the current user's Airlock 2FA devices
 * except those registered in the current flow. initialize runs after configuration activation. It
 * negates a registered-in-flow predicate and installs it as the only filter of a customizable
 * provider config, which getPreconfiguredProviderConfig returns. The cooldown flag is a separate
 * property, defaulting to true and reported through isRespectCooldownPeriod.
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

@Plugin(description = "This plugin returns the IDs of all the Airlock 2FA devices of the current user except for the "
		+ "Airlock 2FA devices registered in the current flow.<p>"
		+ "In case no Airlock 2FA account is associated with the current user, no device IDs are returned.</p><p><b>Use case:</b> This plugin is designed to facilitate the secure migration of users from the Airlock 2FA app to either an alternative 2FA app or a new business app that includes built-in two-factor authentication using the Futurae Mobile SDK (One App solution). During this migration, <b>all</b> old tokens associated with the user's previous business application are deleted to ensure security and prevent unauthorized access.</br>For this use case, the plugin should be used with an 'Airlock 2FA Delete Devices Step' which is configured after the step activating the new Airlock 2FA device.</p>", displayName = "All Devices Except Registered In Flow")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
@AllArgsConstructor
public class AllAirlock2FADevicesExceptRegisteredInFlowProviderConfig extends CommonDefaultAirlock2FADeviceIdsProviderConfig
{
	public static final String ALL_AIRLOCK_2FA_DEVICES_EXCEPT_REGISTERED_IN_FLOW = "All Devices Except Registered In Flow";

	/**
	 * Null until initialize runs, unless set through the all-args constructor, so
	 * getPreconfiguredProviderConfig returns null before activation.
	 */
	private CustomizableAirlock2FADeviceIdsProviderConfig preconfiguredProviderConfig;

	/**
	 * Defaults to true; per its description, devices in cooldown are then left out of the result.
	 */
	@BooleanProperty(displayName = "Respect Cooldown Period", description = "<p>If enabled, devices in cooldown are never"
			+ " returned.</p>", defaultValue = "true", optional = true)
	private boolean respectCooldownPeriod;

	/**
	 * Sets only the settings and the cooldown flag; preconfiguredProviderConfig is built later by
	 * initialize.
	 */
	@Builder
	private AllAirlock2FADevicesExceptRegisteredInFlowProviderConfig(Airlock2FASettings airlock2FASettings,
	                                                                 boolean respectCooldownPeriod)
	{
		super(airlock2FASettings);
		this.respectCooldownPeriod = respectCooldownPeriod;
	}

	/**
	 * Marked to run after config activation; each call rebuilds both predicates and replaces the
	 * stored provider config.
	 */
	@AfterConfigActivation
	void initialize()
	{
		final Airlock2FADeviceRegisteredInFlowPredicateConfig deviceWasRegisteredInFlowPredicate =
				PluginPropertyBuilderInitializer.builder(Airlock2FADeviceRegisteredInFlowPredicateConfig.Airlock2FADeviceRegisteredInFlowPredicateConfigBuilder.class).build();

		// Negated so that devices registered in this flow are dropped and every other device is
		// kept.
		final Airlock2FADeviceLogicalNotPredicateConfig deviceWasNotRegisteredInFlowPredicate =
				PluginPropertyBuilderInitializer.builder(Airlock2FADeviceLogicalNotPredicateConfig.Airlock2FADeviceLogicalNotPredicateConfigBuilder.class)
						.devicePredicate(deviceWasRegisteredInFlowPredicate).build();

		// Only one filter is added. For example, with devices A and B already present and C
		// registered in this flow, A and B are returned; if every device was registered in this
		// flow, no IDs are returned.
		preconfiguredProviderConfig = this.getCustomizableDeviceIdsProviderBuilder().deviceFilter(deviceWasNotRegisteredInFlowPredicate).build();
	}

	@Override
	public CustomizableAirlock2FADeviceIdsProviderConfig getPreconfiguredProviderConfig()
	{
		return preconfiguredProviderConfig;
	}

	/**
	 * Reports the configured cooldown flag, which the filter above does not use.
	 */
	@Override
	public boolean isRespectCooldownPeriod()
	{
		return respectCooldownPeriod;
	}
}
