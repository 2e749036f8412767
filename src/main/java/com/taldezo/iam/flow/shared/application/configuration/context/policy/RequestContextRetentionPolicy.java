/*
 * Chooses the configuration context from the current request alone. When the extractor finds none,
 * it falls back to the default context. The session supplier is ignored, so no context carries
 * over from one request to the next.
 */
package com.taldezo.iam.flow.shared.application.configuration.context.policy;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "The configuration context is evaluated once at the beginning of every request."
)
@NoArgsConstructor
@Builder
public final class RequestContextRetentionPolicy implements ContextRetentionPolicy {

    private static final ELogger LOG = ELoggerFactory.getLogger(RequestContextRetentionPolicy.class);

    @Override
    public ConfigurationContext determineConfigurationContext(
            ContextExtractor requestContextExtractor,
            HttpServletRequest request,
            SessionConfigurationContextSupplier sessionContextSupplier) {

        // An empty Optional from the extractor yields the default context, so a context is
        // returned in every case. orElse evaluates its argument eagerly, so the default is built
        // even when the extractor finds a context.
        ConfigurationContext context = requestContextExtractor.getContext(request)
                .orElse(ConfigurationContext.defaultContext());
        LOG.debug("Configuration context from request: " + LogUtil.quote(context));
        return context;
    }
}
