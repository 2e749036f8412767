/*
 * Guice private module that turns the optional SMS section of the admin REST configuration into
 * SMS service settings and then into a request-scoped SmsService. Only the Optional<SmsService>
 * binding is exposed, while the settings binding stays private to this module. When no SMS
 * configuration exists, both providers yield an empty Optional instead of failing.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.AdminappRestConfigSpec;
import com.taldezo.iam.common.domain.service.sms.DefaultSmsValidator;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class SmsServiceModule extends PrivateModule {

	@Provides
	Optional<SmsService.SmsServiceSettings> smsServiceSettings(AdminappRestConfigSpec config) {

		return config.getSmsServiceConfig().map(smsServiceConfig -> SmsService.SmsServiceSettings.builder()
				.smsGateway(smsServiceConfig.getSmsGateway()) //
				.smsValidator(new DefaultSmsValidator(smsServiceConfig.getSmsGateway())) //
				.configuredOriginator(smsServiceConfig.getOriginator().orElse("")) //
				.build());
	}

	/**
	 * Request scoped SmsService, present only if an SMS service is configured.
	 */
	@Provides
	@Exposed
	@RequestScoped
	Optional<SmsService> provideSmsService(Optional<SmsService.SmsServiceSettings> settings, SigningLogger signingLogger) {
		return settings.map(s -> new SmsService(s, signingLogger));
	}

	@Override
	protected void configure() {}

}
