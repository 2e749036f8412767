/*
 * Guice private module that supplies a request-scoped externalization service backed by JWT ticket
 * encoding and decoding. An encrypting encoder and a decrypting decoder are built per request from
 * the JWT keys in the login app's security settings. Only the service is exposed.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.jwt.JwtKeys;
import com.taldezo.iam.common.domain.service.externalization.ExternalizationService;
import com.taldezo.iam.common.domain.service.jwt.DecryptingJwtTicketDecoder;
import com.taldezo.iam.common.domain.service.jwt.DecryptingJwtTicketDecoderImpl;
import com.taldezo.iam.common.domain.service.jwt.EncryptingJwtTicketEncoder;
import com.taldezo.iam.common.domain.service.jwt.EncryptingJwtTicketEncoderImpl;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class ExternalizationServiceModule extends PrivateModule {
    @Provides
    @RequestScoped
    JwtKeys provideJwtKeys(Loginapp config) {
        // Keys are read once per request and shared by the encoder and decoder below.
        return config.getSecuritySettings().getJwtKeys();
    }

    @Provides
    @RequestScoped
    EncryptingJwtTicketEncoder jwtEncoder(JwtKeys keys) {
        return EncryptingJwtTicketEncoderImpl.builder(keys).build();
    }

    @Provides
    @RequestScoped
    DecryptingJwtTicketDecoder jwtDecoder(JwtKeys keys) {
        // Turning off the mandatory issuer lets the decoder accept tickets that carry no issuer.
        return DecryptingJwtTicketDecoderImpl.builder(keys).issuerIsMandatory(false).build();
    }

    @Override
    protected void configure() {
        // Untargeted request-scoped binding of the concrete service. Guice builds it and supplies
        // this module's private encoder and decoder wherever its constructor asks for them.
        bind(ExternalizationService.class).in(RequestScoped.class);
        expose(ExternalizationService.class);
    }
}
