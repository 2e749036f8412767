/*
 * Wires a request-scoped IdentityProvidingService built on private identification and validity
 * services and a username transformation chosen from optional configuration. Only
 * IdentityProvidingService leaves this private module, and every binding here must be resolved
 * inside a servlet request.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.flow.shared.application.configuration.FlowUserNameTransformerConfig;
import com.taldezo.iam.flow.shared.domain.service.identification.IdentityProvidingServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.identification.UserIdentificationService;
import com.taldezo.iam.flow.shared.domain.service.identification.UserIdentificationServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.identification.UserValidityService;
import com.taldezo.iam.flow.shared.domain.service.identification.UserValidityServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * Guice module that provides a {@code RequestScoped} implementation of a {@link IdentityProvidingService}.
 */
public class IdentityProvidingServiceModule extends PrivateModule {
  @Provides
  @RequestScoped
  UsernameTransformation provideUsernameTransformation(Optional<FlowUserNameTransformerConfig> userNameTransformerConfig) {
    // When the config is present, its transformers are wrapped in a
    // UsernameTransformerUsernameTransformation; when it is absent, usernames pass through
    // unchanged. The type witness makes the mapped Optional hold the interface type, so orElse can
    // accept identity().
    return userNameTransformerConfig.map(FlowUserNameTransformerConfig::getUsernameTransformers)
        .<UsernameTransformation>map(UsernameTransformerUsernameTransformation::new)
        .orElse(UsernameTransformation.identity());
  }

  @Override
  protected void configure() {
    bind(UserIdentificationService.class).to(UserIdentificationServiceImpl.class).in(RequestScoped.class);
    bind(UserValidityService.class).to(UserValidityServiceImpl.class).in(RequestScoped.class);
    bind(IdentityProvidingService.class).to(IdentityProvidingServiceImpl.class).in(RequestScoped.class);
    // Exposing only this binding keeps the helper services and the transformation private, so
    // other modules cannot inject them directly.
    expose(IdentityProvidingService.class);
  }
}
