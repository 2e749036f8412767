/*
 * Builds an optional remember-me logout service. When a RememberMeConfig is present, the exposed
 * provider builds a RememberMeLogoutServiceImpl from the logout behaviour, both loggers and
 * providers for the request, response, token repository and principal info. When no config is
 * present it yields an empty Optional. The request, response and token repository implementations
 * are bound privately. JooqConfig is derived from the remember-me repository settings. The JSP
 * cookie config and the cookie builder are always empty here.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeCookie;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeRequest;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeResponse;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeLogoutService;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeLogoutServiceImpl;
import com.taldezo.iam.authentication.infrastructure.rememberme.RememberMeRequestImpl;
import com.taldezo.iam.authentication.infrastructure.rememberme.RememberMeResponseImpl;
import com.taldezo.iam.common.application.configuration.rememberme.JspRememberMeConfig;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenRepository;
import com.taldezo.iam.flow.shared.infrastructure.rememberme.RememberMeTokenRepositoryImpl;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.util.Optional;

public class RememberMeLogoutServiceModule extends PrivateModule {

  @Provides
  RememberMeConfig.LogoutBehaviour provideLogoutBehaviour(final Optional<RememberMeConfig> rememberMeConfig) {
    return rememberMeConfig.map(RememberMeConfig::getLogoutBehavior)
        .orElse(RememberMeConfig.LogoutBehaviour.KEEP_COOKIE);
  }

  /**
   * Unlike the other providers here, this one takes RememberMeConfig directly rather than as an
   * Optional, and reads the jOOQ settings from its repository configuration.
   */
  @Provides
  JooqConfig provideJooqConfig(RememberMeConfig rememberMeConfig) {
    return rememberMeConfig.getRepository().jooqConfig();
  }

  /**
   * Always empty, so any binding in this module that injects it sees no JSP cookie configuration.
   */
  @Provides
  Optional<JspRememberMeConfig> provideJspRememberMeConfig() {
    return Optional.empty();
  }

  /**
   * Always empty, so no JSP cookie builder is available inside this module.
   */
  @Provides
  Optional<RememberMeCookie.RememberMeCookieBuilder> provideRememberMeJspCookieBuilder() {
    return Optional.empty();
  }

  @Provides
  @Exposed
  Optional<RememberMeLogoutService> provideLogoutActionService(final RememberMeConfig.LogoutBehaviour logoutBehaviour,
      final Optional<RememberMeConfig> rememberMeConfig,
      final Provider<RememberMeRequest> request,
      final Provider<RememberMeResponse> response,
      final Provider<RememberMeTokenRepository> repository,
      final Provider<PrincipalInfo> principalInfo,
      final HelpdeskLogger helpdeskLogger,
      final SigningLogger signingLogger
  ) {
    // The config only decides whether a service exists; behaviour comes from the separately
    // provided LogoutBehaviour. Providers are handed over instead of instances, so the request,
    // response, repository and principal are resolved when the service calls get(), not when the
    // service is built.
    return rememberMeConfig.map(c -> RememberMeLogoutServiceImpl.builder()
        .logoutBehaviour(logoutBehaviour)
        .helpdeskLogger(helpdeskLogger)
        .signingLogger(signingLogger)
        .request(request)
        .response(response)
        .tokenRepository(repository)
        .principalInfo(principalInfo)
        .build());
  }


  @Override
  protected void configure() {

    // These bindings are not exposed; the logout service reaches them only through the Providers
    // injected above.
    bind(RememberMeRequest.class).to(RememberMeRequestImpl.class);
    bind(RememberMeResponse.class).to(RememberMeResponseImpl.class);

    bind(RememberMeTokenRepository.class).to(RememberMeTokenRepositoryImpl.class);

  }
}
