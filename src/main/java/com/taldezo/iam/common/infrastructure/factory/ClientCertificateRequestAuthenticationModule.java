/*
 * Provides the parts used to authenticate requests by client certificate. These are a username
 * transformation, settings that combine config flags with an optional WAF cookie prefix, the
 * configured certificate status checkers, and interface bindings for the validity checker and user
 * attribute extractor. Everything except the checker list is exposed.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.application.configuration.certificate.ClientCertificateRequestAuthenticationConfig;
import com.taldezo.iam.common.domain.model.certificate.CertificateValidityChecker;
import com.taldezo.iam.common.domain.model.certificate.CertificateValidityCheckerImpl;
import com.taldezo.iam.common.domain.model.certificate.ClientCertificateAuthenticationSettings;
import com.taldezo.iam.common.domain.model.certificate.UserAttributeExtractor;
import com.taldezo.iam.common.domain.model.certificate.UserAttributeExtractorImpl;
import com.taldezo.iam.common.domain.model.gateway.WafSettings;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Optional;

@ModuleForConfig(ClientCertificateRequestAuthenticationConfig.class)
public final class ClientCertificateRequestAuthenticationModule extends PrivateModule {

    /**
     * Exposes the transformation applied to user names.
     */
    @Provides
    @Exposed
    UsernameTransformation provideUsernameTransformation(ClientCertificateRequestAuthenticationConfig config) {
        return new UsernameTransformerUsernameTransformation(config.getUsernameTransformers());
    }

    @Provides
    @Exposed
    ClientCertificateAuthenticationSettings provideSettings(
            ClientCertificateRequestAuthenticationConfig config, Optional<WafSettings> wafSettings) {
        // With no WafSettings, the environment cookie prefix is Optional.empty(); otherwise it is
        // the prefix taken from the WAF settings.
        return new ClientCertificateAuthenticationSettings(
                config.isCheckValidityPeriod(),
                config.getUserAttribute(),
                wafSettings.map(WafSettings::getEnvironmentCookiePrefix));
    }

    @Provides
    List<CertificateStatusChecker> provideCertificateStatusCheckers(ClientCertificateRequestAuthenticationConfig config) {
        // Not exposed, so only bindings created inside this module can inject the checker list.
        return config.getCertStatusCheckers();
    }

    @Override
    protected void configure() {
        // Binding the implementations inside this private module makes its unexposed bindings
        // available to them, while other modules see only the interfaces.
        bind(CertificateValidityChecker.class).to(CertificateValidityCheckerImpl.class);
        expose(CertificateValidityChecker.class);

        bind(UserAttributeExtractor.class).to(UserAttributeExtractorImpl.class);
        expose(UserAttributeExtractor.class);
    }
}
