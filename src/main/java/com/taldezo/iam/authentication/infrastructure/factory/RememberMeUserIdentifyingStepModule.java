/*
 * Wires the remember-me step that identifies a user. It exposes the configured authentication
 * method, a token lifetime built from RememberMeConfig durations and the optional JSP cookie
 * migration config. It also binds and exposes the request, response, token repository,
 * verification service and generation service. The optional JSP config drives three private
 * providers: a cookie builder, a secret persister and a separate JSP token lifetime; all three are
 * empty when it is empty. RememberMeConfig, ContextPath and the step config must be bound by the
 * installing injector.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.rememberme.RememberMeUserIdentifyingStepConfig;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeCookie;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeRequest;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeResponse;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeJspUserSecretPersisterService;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeJspUserSecretPersisterServiceImpl;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeTokenGenerationService;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeTokenGenerationServiceImpl;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeTokenVerificationService;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeTokenVerificationServiceImpl;
import com.taldezo.iam.authentication.infrastructure.rememberme.RememberMeRequestImpl;
import com.taldezo.iam.authentication.infrastructure.rememberme.RememberMeResponseImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.application.configuration.rememberme.JspRememberMeConfig;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.common.domain.model.request.ContextPath;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenLifetime;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenRepository;
import com.taldezo.iam.flow.shared.infrastructure.rememberme.RememberMeTokenRepositoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(RememberMeUserIdentifyingStepConfig.class)
public class RememberMeUserIdentifyingStepModule extends PrivateModule {

  @Provides
  @Exposed
  AuthenticationMethod provideAuthenticationMethod(RememberMeUserIdentifyingStepConfig config) {
    return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
  }

  @Provides
  @Exposed
  RememberMeTokenLifetime provideRememberMeTokenLifetime(RememberMeConfig rememberMeConfig) {
    // Combines the overall lifetime and the idle timeout, in that order, from the shared
    // remember-me config.
    return RememberMeTokenLifetime.lifetime(
        rememberMeConfig.getRememberMeLifetimeDuration(),
        rememberMeConfig.getRememberMeIdleTimeoutDuration()
    );
  }

  @Provides
  @Exposed
  Optional<JspRememberMeConfig> provideJspRememberMeConfig(
      final RememberMeUserIdentifyingStepConfig rememberMeConfig) {
    // Read from the step config; an empty value turns off every JSP-related provider below.
    return rememberMeConfig.getMigrateJspRememberMeCookies();
  }

  @Provides
  Optional<RememberMeCookie.RememberMeCookieBuilder> provideRememberMeJspCookieBuilder(
      final Optional<JspRememberMeConfig> jspRememberMeConfig,
      final ContextPath contextPath
  ) {
    // Returns a builder with only the name, domain and path set; the path is computed from the
    // current context path, and any other fields are left for the consumer to set before build().
    return jspRememberMeConfig
        .map(
            it -> RememberMeCookie
                .builder()
                .name(it.getCookieName())
                .domain(it.getCookieDomain())
                .path(it.getCookiePath(contextPath.getPath()))
        );
  }

  @Provides
  Optional<RememberMeJspUserSecretPersisterService> providerRememberMeJspUserSecretRepository(
      final Optional<JspRememberMeConfig> jspRememberMeConfig
  ) {
    // Creates a secret persister around the JSP config's credential persister, but only when JSP
    // migration is configured.
    return jspRememberMeConfig
        .map(
            c -> RememberMeJspUserSecretPersisterServiceImpl.builder()
                .credentialPersister(c.getCredentialPersister())
                .build()
        );
  }

  @Provides
  Optional<RememberMeTokenLifetime> provideJspTokenLifeTime(
      final Optional<JspRememberMeConfig> jspRememberMeConfig
  ) {
    // Takes the lifetime and idle timeout from the JSP cookie settings. The key
    // Optional<RememberMeTokenLifetime> differs from the exposed RememberMeTokenLifetime key, so
    // both lifetimes can be bound at the same time without clashing.
    return jspRememberMeConfig
        .map(
                c -> RememberMeTokenLifetime.lifetime(c.getCookieLifetimeDuration(), c.getCookieIdleTimeoutDuration()
            )
        );
  }

  @Provides
  JooqConfig provideJooqConfig(RememberMeConfig rememberMeConfig) {
    // Not exposed, so only the repository and services built in this module can use this jOOQ
    // configuration.
    return rememberMeConfig.getRepository().jooqConfig();
  }

  @Override
  protected void configure() {

    // All five implementations are created inside this private module, so each can inject private
    // bindings such as JooqConfig and the JSP-related Optionals; only the interfaces are exposed.
    bind(RememberMeRequest.class).to(RememberMeRequestImpl.class);
    expose(RememberMeRequest.class);

    bind(RememberMeResponse.class).to(RememberMeResponseImpl.class);
    expose(RememberMeResponse.class);

    bind(RememberMeTokenRepository.class).to(RememberMeTokenRepositoryImpl.class);
    expose(RememberMeTokenRepository.class);

    bind(RememberMeTokenVerificationService.class).to(RememberMeTokenVerificationServiceImpl.class);
    expose(RememberMeTokenVerificationService.class);

    bind(RememberMeTokenGenerationService.class).to(RememberMeTokenGenerationServiceImpl.class);
    expose(RememberMeTokenGenerationService.class);

  }
}
