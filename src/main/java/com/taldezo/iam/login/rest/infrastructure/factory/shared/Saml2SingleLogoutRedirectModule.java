/*
 * Resolves the default target URI setting of the SAML 2 single logout config into its logic object
 * and exposes that object as a RedirectTarget. The first provider yields an untyped Object, which
 * the second provider checks and casts.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.ui.infrastructure.service.RedirectTarget;
import com.taldezo.iam.login.rest.application.configuration.ui.authentication.logout.Saml2SingleLogoutConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(Saml2SingleLogoutConfig.class)
public class Saml2SingleLogoutRedirectModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    Object provideTargetLogic(Saml2SingleLogoutConfig config, PluginConfigToLogic pluginConfigToLogic) {
        // Unscoped, so the logic is resolved again on each injection.
        return pluginConfigToLogic.getLogic(config.getDefaultTargetUri());
    }

    @Provides
    @Exposed
    RedirectTarget provideRedirectTarget(final Object targetLogic) {
        // Logic of any other type, or null (for which instanceof is false), fails with a
        // FailureException when the RedirectTarget is injected.
        if (!(targetLogic instanceof RedirectTarget)) {
            throw new FailureException("Expected logic of configured 'Default Target URI' to be of type RedirectTarget.");
        }
        return (RedirectTarget) targetLogic;
    }
}
