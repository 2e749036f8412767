/*
 * Builds a request-scoped CrontoOrderAdditionalLetterService from the Cronto self-service REST
 * settings and the identity of the requesting user.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoOrderAdditionalLetterService;
import com.taldezo.iam.login.rest.application.configuration.CrontoSelfServiceRestConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.time.Duration;

public class CrontoOrderAdditionalLetterServiceModule extends PrivateModule {
	@Provides
	@Exposed
	@RequestScoped
	CrontoOrderAdditionalLetterService provideService(CrontoSelfServiceRestConfig crontoSelfServiceConfig, PrincipalInfo principalInfo) {
		return CrontoOrderAdditionalLetterService.builder()
				.crontoHandler(crontoSelfServiceConfig.getCrontoHandler())
				.minimalNewLetterIntervalInHours(Duration.ofHours(crontoSelfServiceConfig.getMinimalNewLetterIntervalInHours()))
				.userCanOrderAdditionalLetter(crontoSelfServiceConfig.getUserCanOrderAdditionalLetter())
				.userId(principalInfo.tryGetAuthenticatedIdentity().id())
				.build();
	}

	@Override
	protected void configure() {
	}
}
