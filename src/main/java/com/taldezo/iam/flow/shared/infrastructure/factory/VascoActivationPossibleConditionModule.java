/*
 * Binds the Vasco OTP device repository interface to its implementation and supplies a
 * TokenDataProvider taken from the condition's config. Only the repository is exposed. The
 * TokenDataProvider binding stays private to this PrivateModule, so only objects built inside it
 * can inject it.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.flow.shared.application.configuration.condition.VascoActivationPossibleConditionConfig;
import com.taldezo.iam.flow.shared.domain.service.vasco.VascoOtpDeviceRepository;
import com.taldezo.iam.flow.shared.domain.service.vasco.VascoOtpDeviceRepositoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Constructs all necessary objects for the {@link com.taldezo.iam.flow.shared.domain.model.condition.VascoActivationPossibleCondition}
 */
@ModuleForConfig(VascoActivationPossibleConditionConfig.class)
public final class VascoActivationPossibleConditionModule extends PrivateModule {

	@Provides
	TokenDataProvider provideTokenDataProvider(VascoActivationPossibleConditionConfig config) {
		// Unscoped, so the config getter is called for each injection.
		return config.getTokenDataProvider();
	}

	@Override
	protected void configure() {
		// Without the expose call on the next line, the repository would be visible only inside
		// this private module.
		bind(VascoOtpDeviceRepository.class).to(VascoOtpDeviceRepositoryImpl.class);
		expose(VascoOtpDeviceRepository.class);
	}

}
