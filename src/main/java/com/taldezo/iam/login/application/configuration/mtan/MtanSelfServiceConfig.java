/*
 * Exposes an existing full mTAN settings object through the self-management interface, so the self
 * services run on that object instead of separately configured values. Most getters read the
 * wrapped settings on every call, while the basic settings are copied once into a snapshot by the
 * activation hook. Callers of getMtanSettings therefore depend on activation having run first;
 * before it the method returns null.
 */
package com.taldezo.iam.login.application.configuration.mtan;

import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanSettings;
import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@DeprecatedPlugin(description = "The session-less mTAN self-service endpoints are deprecated and will be removed in a future IAM version. Use protected self-service flows instead.")
@Plugin(
		displayName = "mTAN Self-Service Settings (based on mTAN Settings, Legacy)",
		description = "The settings for managing mTAN tokens based on the existing mTAN Settings.")
@NoArgsConstructor
public class MtanSelfServiceConfig implements MtanSelfManagementConfig {

	@PluginProperty(
			globalPluginReference = "globalMtanSettings",
			optional = false,
			displayName = "mTAN Settings",
			description = "Defines all settings for mTAN."
	)
	private MtanSettings mtanSettings;

	/**
	 * Basic mTAN settings derived from {@link #mtanSettings} after the configuration has been activated.
	 */
	private BasicMtanSettings initializedBasicMtanSettings;

	/**
	 * Only stores the wrapped settings; the basic-settings snapshot stays null until
	 * initializeBasicSettings is called.
	 */
	@Builder
	public MtanSelfServiceConfig(MtanSettings mtanSettings) {
		this.mtanSettings = mtanSettings;
	}

	@AfterConfigActivation
	void initializeBasicSettings() {
		// Copies six values from the wrapped settings into a new basic-settings builder, reducing
		// the default country code to its code string. Later changes to the wrapped settings do
		// not reach this snapshot, though the other getters see them.
		initializedBasicMtanSettings = PluginPropertyBuilderInitializer.pluginBuilder(BasicMtanSettings.BasicMtanSettingsBuilder.class)
				.mtanHandler(mtanSettings.getMtanHandler())
				.smsGateway(mtanSettings.getSmsGateway())
				.originator(mtanSettings.getOriginatorName())
				.defaultCountryCode(mtanSettings.getDefaultCountryCode().getCode())
				.useFlashMessages(mtanSettings.isUseFlashMessages())
				.visiblePhoneNumberDigits(mtanSettings.getVisiblePhoneNumberDigits())
				.build();
	}

	@Override
	public BasicMtanSettings getMtanSettings() {
		return initializedBasicMtanSettings;
	}

	@Override
	public Optional<PhoneNumberChangeSettings> getPhoneNumberChangeSettings() {
		// When number change is disabled the result is empty and the validity and regex are not
		// read.
		if (!mtanSettings.isAllowPhoneNumberChange()) {
			return Optional.empty();
		}
		// The wrapped validity is passed on directly as the Duration, and a missing regex becomes
		// an empty Optional.
		return Optional.of(new PhoneNumberChangeSettings(mtanSettings.getOtpValidity(),
				Optional.ofNullable(mtanSettings.getPhoneNumberValidationRegex())));
	}

	@Override
	public String getMessageTemplateKey() {
		return mtanSettings.getMessageTemplateKey();
	}

	@Override
	public SecretStringGenerator getTokenGenerator() {
		return mtanSettings.getOtpGenerator();
	}

	@Override
	public boolean isOtpCaseSensitive() {
		// Inverts the wrapped flag: ignoreTokenCase true gives false here, meaning a
		// case-insensitive OTP check.
		return !mtanSettings.isIgnoreTokenCase();
	}

}
