/*
 * Works out, for each HTTP request, which configuration context applies and whether that context
 * is retained per session or per request. Both providers read the Loginapp configuration from the
 * default context, not from the context being determined. The retention policy and context
 * extractor are therefore always the default-context ones.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.contextdata.ContextRetentionPolicySettings;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.flow.shared.application.configuration.context.policy.ContextRetentionPolicy;
import com.taldezo.iam.flow.shared.application.configuration.context.policy.SessionConfigurationContextSupplier;
import com.taldezo.iam.flow.shared.application.configuration.context.policy.SessionContextRetentionPolicy;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.servlet.http.HttpServletRequest;

public final class LoginappConfigurationContextModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    /**
     * Request scope computes the context once per request, so every injection within that request
     * shares the same result.
     */
    @Provides
    @Exposed
    @RequestScoped
    ConfigurationContext provideConfigurationContext(HttpServletRequest request,
                                                     SessionConfigurationContextSupplier sessionContextSupplier) {
        Loginapp config = Loginapp.get(ConfigurationContext.defaultContext());
        ContextExtractor contextExtractor = config.getContextExtractor();
        ContextRetentionPolicy contextRetentionPolicy = config.getContextRetentionPolicy();
        // The policy receives the extractor, the request and the session supplier. How each of
        // them is combined is up to the policy implementation.
        return contextRetentionPolicy.determineConfigurationContext(contextExtractor, request, sessionContextSupplier);
    }

    @Provides
    @Exposed
    @RequestScoped
    ContextRetentionPolicySettings provideRetentionPolicySettings() {
        Loginapp config = Loginapp.get(ConfigurationContext.defaultContext());
        ContextRetentionPolicy contextRetentionPolicy = config.getContextRetentionPolicy();

        // Any SessionContextRetentionPolicy, including subclasses, maps to SESSION. Every other
        // policy, whatever its type, maps to REQUEST.
        if (contextRetentionPolicy instanceof SessionContextRetentionPolicy) {
            return ContextRetentionPolicySettings.SESSION;
        } else {
            return ContextRetentionPolicySettings.REQUEST;
        }
    }

}
