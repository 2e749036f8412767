/*
 * Guice private module that exposes UserSessionTokenService and privately binds its OAuth and
 * remember-me collaborators. Two providers read the optional remember-me flow settings of the
 * users configuration. One builds a remember-me repository, and the other builds the flags that
 * control when remember-me tokens are removed.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.token.oauth.OAuthAdminTokenService;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeRepositoryConfig;
import com.taldezo.iam.common.domain.service.oauth.OAuth2UserTokenService;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeCommonRepository;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeTokenService;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeTokenServiceImpl;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeTokenServiceSettings;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenServiceImpl;
import com.taldezo.iam.common.infrastructure.rememberme.RememberMeCommonRepositoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Module to drive dependency injection of {@link UserSessionTokenService} instances.
 */
public class UserSessionTokenServiceModule extends PrivateModule {

	@Provides
	Optional<RememberMeCommonRepository> provideRememberMeCommonRepository(Optional<UsersConfiguration> usersConfiguration) {
		// A repository is built only when remember-me settings exist and removal on password
		// change is enabled; otherwise the Optional is empty, so enabling removal on user lock
		// alone does not create one.
		return usersConfiguration.flatMap(UsersConfiguration::getFlowRememberMeSettings)
				.filter(RememberMeConfig::isRemoveRememberMeTokensOnPasswordChanges)
				.map(RememberMeConfig::getRepository)
				.map(RememberMeRepositoryConfig::jooqConfig)
				.map(RememberMeCommonRepositoryImpl::new);
	}

	@Provides
	RememberMeTokenServiceSettings provideRememberMeTokenServiceSettings(Optional<UsersConfiguration> usersConfiguration) {
		return usersConfiguration.flatMap(UsersConfiguration::getFlowRememberMeSettings)
				.map(settings -> new RememberMeTokenServiceSettings(settings.isRemoveRememberMeTokensOnPasswordChanges(),
						settings.isRemoveRememberMeTokensOnUserLocked()))
				.orElse(new RememberMeTokenServiceSettings(false, false));
	}

	@Override
	protected void configure() {
		bind(OAuth2UserTokenService.class).to(OAuthAdminTokenService.class);
		bind(RememberMeTokenService.class).to(RememberMeTokenServiceImpl.class);
		bind(UserSessionTokenService.class).to(UserSessionTokenServiceImpl.class);
		expose(UserSessionTokenService.class);
	}
}
