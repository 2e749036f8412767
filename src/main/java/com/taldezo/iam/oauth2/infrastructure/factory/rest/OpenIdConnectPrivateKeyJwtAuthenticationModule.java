/*
 * Supplies the accepted client assertion repository to the rest of the program, backed by its
 * implementation class. The private key JWT authentication configuration provides the jOOQ
 * configuration inside this private module. Only the repository interface is exposed, so the
 * JooqConfig binding does not clash with JooqConfig bindings in other modules.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OpenIdConnectPrivateKeyJwtAuthenticationConfig;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AcceptedClientAssertionRepository;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2AcceptedClientAssertionRepositoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OpenIdConnectPrivateKeyJwtAuthenticationConfig.class)
public class OpenIdConnectPrivateKeyJwtAuthenticationModule extends PrivateModule {

    /**
     * Private to this module, so only objects created here get this configuration's JooqConfig.
     */
    @Provides
    JooqConfig provideJooqConfig(OpenIdConnectPrivateKeyJwtAuthenticationConfig config) {
        return config.jooqConfig();
    }

    @Override
    protected void configure() {
        bind(OAuth2AcceptedClientAssertionRepository.class).to(OAuth2AcceptedClientAssertionRepositoryImpl.class);
        expose(OAuth2AcceptedClientAssertionRepository.class);
    }

}
