/*
 * Provides session ticket persistence only for requests that come through a gateway. It also
 * binds, for this module only, the request-scoped serializer and persistence implementations and
 * an AES-128-GCM cipher built from the configured JWT encryption key. Of these bindings, only the
 * Optional<SessionTicketPersist> is exposed, so other modules must check whether it is present.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.jwt.JwtKeys;
import com.taldezo.iam.flow.shared.domain.service.session.SessionTicketPersist;
import com.taldezo.iam.flow.shared.infrastructure.service.recovery.SessionTicketPersistImpl;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionSerializer;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionSerializerImpl;
import com.taldezo.iam.login.app.infrastructure.request.GatewayDetector;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.security.util.crypto.Aes128GcmCipher;
import com.taldezo.iam.security.util.crypto.IamCipher;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

public final class SessionTicketPersistenceModule extends PrivateModule {

    @Exposed
    @Provides
    @RequestScoped
    Optional<SessionTicketPersist> provideOptionalUserSessionPersist(HttpServletRequest request,
                                                                     Provider<SessionTicketPersist> persist) {
        if (GatewayDetector.isGatewayPresent(request)) {
            return Optional.of(persist.get());
        } else {
            return Optional.empty();
        }
    }

    @RequestScoped
    @Provides
    IamCipher provideIamCipher(HttpServletResponse response, HttpServletRequest request, FlowBasedIamSessionSerializer sessionSerializer) {
        // Reads the keys from the default configuration context instead of using the injected
        // arguments.
        JwtKeys jwtKeys = Loginapp.get(ConfigurationContext.defaultContext()).getSecuritySettings().getJwtKeys();
        // Request-scoped, so each request gets one cipher built from the encryption key.
        return new Aes128GcmCipher(jwtKeys.encryptionKey());
    }

    @Override
    protected void configure() {
        // Both bindings are request-scoped, which gives each request its own serializer and
        // persistence instance.
        bind(FlowBasedIamSessionSerializer.class).to(FlowBasedIamSessionSerializerImpl.class).in(RequestScoped.class);
        bind(SessionTicketPersist.class).to(SessionTicketPersistImpl.class).in(RequestScoped.class);
    }

}
