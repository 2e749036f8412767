/*
 * Provides what is needed to apply an mTAN registration change. The mTAN settings in the step
 * config are the single source: the mTAN handler, the visible phone digits and the default country
 * code are all read from them. The token repository is built on top of the handler. The
 * registration settings are fixed and do not depend on the config.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.common.domain.model.phone.VisiblePhoneNumberDigits;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.common.domain.service.phone.PhoneNumberService;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyMtanRegistrationChangeConfig;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanRegistrationSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Module for applying an mTAN registration change.
 */
@ModuleForConfig(ApplyMtanRegistrationChangeConfig.class)
public final class ApplyMtanRegistrationChangeModule extends PrivateModule {

	@Override
	protected void configure() {
		// The explicit binding creates the phone number service inside this module, so it can use
		// the private providers below. It is then exposed.
		bind(PhoneNumberService.class);
		expose(PhoneNumberService.class);
	}

	@Provides
	BasicMtanSettings provideBasicMtanSettings(ApplyMtanRegistrationChangeConfig config) {
		// Not exposed. The other providers here inject it to read the handler, the visible digits
		// and the country code.
		return config.getMtanSettings();
	}

	@Provides
	MtanHandler provideMtanHandler(BasicMtanSettings basicMtanSettings) {
		return basicMtanSettings.getMtanHandler();
	}

	@Provides
	@Exposed
	CommonMtanTokenRepository provideCommonMtanTokenRepository(MtanHandler mtanHandler) {
		// Unscoped, so every injection builds a new repository around the configured handler.
		return new CommonMtanTokenRepository(mtanHandler);
	}

	@Provides
	@Exposed
	MtanRegistrationSettings provideRegistrationSettings() {
		// The settings are fixed and do not depend on the config: the auth token ID is always
		// saved on registration.
		return MtanRegistrationSettings.builder()
				.saveAuthTokenId(true)
				.build();
	}
	
	@Provides
	VisiblePhoneNumberDigits provideVisiblePhoneNumberDigits(BasicMtanSettings settings) {
		return settings.getVisiblePhoneNumberDigits();
	}

	@Provides
	CountryCallingCode provideCountryCallingCode(BasicMtanSettings settings) {
		return settings.getDefaultCountryCode();
	}

}
