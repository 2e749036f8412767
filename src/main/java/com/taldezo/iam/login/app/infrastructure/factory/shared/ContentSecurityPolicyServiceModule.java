/*
 * Guice private module that supplies the content security policy service per request. Privately it
 * provides the policy, taken from the login app UI config with a default fallback. It also
 * provides a processor list holding the check-session frame-ancestors processor, built from the
 * current HTTP request. Only the service interface is exposed.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicy;
import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyProcessor;
import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyService;
import com.taldezo.iam.common.infrastructure.csp.ContentSecurityPolicyServiceImpl;
import com.taldezo.iam.login.app.domain.service.csp.OIDCCheckSessionFrameAncestorsProcessor;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.rest.application.configuration.LoginRestUiContentSecurityPolicy;
import com.taldezo.iam.login.rest.application.configuration.LoginappUiContentSecurityPolicyConfig;
import com.taldezo.iam.login.rest.application.configuration.ui.LoginappUiConfig;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

public final class ContentSecurityPolicyServiceModule extends PrivateModule {

    @Provides
    Optional<ContentSecurityPolicy> provideContentSecurityPolicyConfig(Loginapp loginapp) {
        // The map chain yields the UI config's own Optional policy. orElse swaps in the default
        // only when the UI config or its CSP section is absent or null. An empty inner Optional is
        // passed on unchanged rather than replaced by the default.
        return loginapp.getUi()
                .map(LoginappUiConfig::getLoginRestUiContentSecurityPolicy)
                .map(LoginRestUiContentSecurityPolicy::contentSecurityPolicy)
                .orElse(Optional.of(LoginappUiContentSecurityPolicyConfig.DEFAULT_CONTENT_SECURITY_POLICY_CONFIG));
    }

    @Provides
    List<ContentSecurityPolicyProcessor> provideProcessors(HttpServletRequest request) {
        // List.of returns an immutable list. The processor captures the injected servlet request,
        // so this unscoped provider must run inside a request and builds a new list each time.
        return List.of(
                new OIDCCheckSessionFrameAncestorsProcessor(request)
        );
    }

    @Override
    protected void configure() {
        // The policy Optional and the processor list are injectable only inside this module.
        bind(ContentSecurityPolicyService.class).to(ContentSecurityPolicyServiceImpl.class).in(RequestScoped.class);
        expose(ContentSecurityPolicyService.class);
    }
}
