/*
 * Guice private module that wires user identification. The exposed identity providing service is
 * request scoped, and the user identification and user validity services bound next to it stay
 * private to this module. A username transformation is derived from the optional flow username
 * transformer config. It falls back to the identity transformation when that config is absent.
 */
package com.taldezo.iam.login.app.infrastructure.factory.pub;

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
import java.util.function.Function;

public class IdentityProvidingServiceModule extends PrivateModule {
    @Provides
    @RequestScoped
    UsernameTransformation provideUsernameTransformation(Optional<FlowUserNameTransformerConfig> userNameTransformerConfig) {
        // With a config, its transformer list is wrapped in
        // UsernameTransformerUsernameTransformation. The identity map only widens the Optional's
        // element type to UsernameTransformation so that orElse can accept
        // UsernameTransformation.identity(). With no config, the identity transformation is
        // returned.
        return userNameTransformerConfig.map(FlowUserNameTransformerConfig::getUsernameTransformers)
                .map(UsernameTransformerUsernameTransformation::new)
                .<UsernameTransformation>map(Function.identity())
                .orElse(UsernameTransformation.identity());
    }

    @Override
    protected void configure() {
        // These two bindings are never exposed, so they are visible only inside this module and
        // other modules cannot inject them.
        bind(UserIdentificationService.class).to(UserIdentificationServiceImpl.class).in(RequestScoped.class);
        bind(UserValidityService.class).to(UserValidityServiceImpl.class).in(RequestScoped.class);
        bind(IdentityProvidingService.class).to(IdentityProvidingServiceImpl.class).in(RequestScoped.class);

        // Only the top-level identity providing service leaves the module.
        expose(IdentityProvidingService.class);
    }

}
