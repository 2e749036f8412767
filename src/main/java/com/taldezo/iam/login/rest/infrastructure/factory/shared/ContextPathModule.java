/*
 * Provides the context path of the current servlet request, worked out by a servlet helper that
 * also takes the optional gateway configuration into account, and exposes it wrapped in a
 * ContextPath value.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.request.ContextPath;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public class ContextPathModule extends PrivateModule
{
    @Exposed
    @Provides
    ContextPath provideContextPath(HttpServletRequest request, Optional<AirlockGatewayConfig> airlockGatewayConfig)
    {
        // The provider is unscoped and reads the injected servlet request, so it must be resolved
        // while a request is active; a new ContextPath is built on each injection.
        return new ContextPath(ServletUtils.getContextPathWithWAF(request, airlockGatewayConfig));
    }

    @Override
    protected void configure()
    {
    }
}
