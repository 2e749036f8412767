/*
 * Supplies the remember-me token generation service for a step and exposes it together with the
 * response and token repository bindings. JooqConfig comes from the remember-me repository
 * configuration and stays private. The JSP cookie builder is always empty. RememberMeConfig must
 * be bound by the installing injector.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.rememberme.RememberMeTokenGeneratingStepConfig;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeCookie;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeResponse;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeTokenGenerationService;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeTokenGenerationServiceImpl;
import com.taldezo.iam.authentication.infrastructure.rememberme.RememberMeResponseImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenRepository;
import com.taldezo.iam.flow.shared.infrastructure.rememberme.RememberMeTokenRepositoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(RememberMeTokenGeneratingStepConfig.class)
public class RememberMeTokenGeneratingStepModule extends PrivateModule {


  @Provides
  JooqConfig provideJooqConfig(RememberMeConfig rememberMeConfig) {
    return rememberMeConfig.getRepository().jooqConfig();
  }

  @Provides
  Optional<RememberMeCookie.RememberMeCookieBuilder> provideRememberMeJspCookieBuilder() {
    // Always empty, so nothing built here gets a JSP cookie builder.
    return Optional.empty();
  }

  @Override
  protected void configure() {
    // Each implementation is created inside this private module, so it can use the private
    // JooqConfig and the empty cookie builder; expose makes only the interface injectable outside.
    bind(RememberMeResponse.class).to(RememberMeResponseImpl.class);
    expose(RememberMeResponse.class);

    bind(RememberMeTokenRepository.class).to(RememberMeTokenRepositoryImpl.class);
    expose(RememberMeTokenRepository.class);

    bind(RememberMeTokenGenerationService.class).to(RememberMeTokenGenerationServiceImpl.class);
    expose(RememberMeTokenGenerationService.class);
  }
}
