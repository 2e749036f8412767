/*
 * Binds the certificate service for admin use and publishes a request-scoped AuthenticationMethod
 * named CERTIFICATE. That name is the controller id AuthenticationMethodServiceModule looks
 * methods up by. Everything here derives from the token controller registered under the id
 * CERTIFICATE, which must exist.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.certificate.CertificateTokenController;
import com.taldezo.iam.admin.application.service.certificate.CertificateRepository;
import com.taldezo.iam.admin.application.service.certificate.CertificateService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController.TokenControllers;
import com.taldezo.iam.admin.domain.model.token.certificate.CertificateAuthenticationMethod;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import static com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException.checkPresent;

/** Creates the {@link CertificateService} for admin usage. */
public class CertificateServiceModule extends PrivateModule {

    @Provides
    CertificateTokenController tokenController(TokenControllers tokenControllers) {
        // ofId is typed by the assignment target; an absent CERTIFICATE controller is reported
        // through checkPresent with the given message.
        return checkPresent(tokenControllers.ofId("CERTIFICATE"), "Certificate token controller must be configured.");
    }

    @Provides
    TokenDataProvider tokenDataProvider(CertificateTokenController tokenController) {
        // Kept private to this module, so only bindings created here receive this controller's
        // token data provider.
        return tokenController.getTokenDataProvider();
    }

    @Provides
    @RequestScoped
    @Exposed
    @Named("CERTIFICATE")
    AuthenticationMethod provideAuthMethod(CertificateTokenController tokenController, CertificateService service) {
        // The allowed-as-active flag comes straight from the controller config; the service is the
        // one bound in configure.
        return new CertificateAuthenticationMethod(service, tokenController.isAllowedAsActive());
    }

    @Override
    protected void configure() {
        // An untargeted binding, so Guice builds the repository itself; it is not exposed.
        bind(CertificateRepository.class);
        bind(CertificateService.class);
        expose(CertificateService.class);
    }
}
