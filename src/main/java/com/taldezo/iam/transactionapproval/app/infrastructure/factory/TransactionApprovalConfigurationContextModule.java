/*
 * Resolves which ConfigurationContext applies to an HTTP request and binds the request retention
 * policy. The context comes from the context extractor of the default context's configuration and
 * falls back to the default context when the request names none. Both bindings are exposed because
 * a PrivateModule hides its bindings otherwise.
 */
package com.taldezo.iam.transactionapproval.app.infrastructure.factory;

import com.taldezo.iam.common.domain.model.contextdata.ContextRetentionPolicySettings;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.transactionapproval.app.infrastructure.Configuration;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Provides the {@link ConfigurationContext} extracted from the {@link HttpServletRequest} by the
 * default context's extractor, falling back to the default context. The context is not kept in
 * the session, so the retention policy is {@link ContextRetentionPolicySettings#REQUEST}.
 */
public final class TransactionApprovalConfigurationContextModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    ConfigurationContext provideConfigurationContext(final HttpServletRequest request) {
        // The extractor always comes from the default context's configuration, even for requests
        // that end up in another context.
        final ContextExtractor contextExtractor =
                Configuration.get(ConfigurationContext.defaultContext()).getContextExtractor();
        // An empty result, meaning the request names no context, makes the request use the default
        // context.
        return contextExtractor.<ConfigurationContext>getContext(request)
                .orElse(ConfigurationContext.defaultContext());
    }

    @Override
    protected void configure() {
        bind(ContextRetentionPolicySettings.class).toInstance(ContextRetentionPolicySettings.REQUEST);
        // Without this expose, other modules could not inject the policy, since PrivateModule
        // bindings stay private.
        expose(ContextRetentionPolicySettings.class);
    }
}
