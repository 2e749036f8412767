/*
 * Picks the configuration context for a request and prefers the context already stored for the
 * session. It consults the request extractor only when the session has none, or when changes are
 * allowed. With allowChange off, the stored context wins on every later request. With it on, a
 * differing request context is returned in its place. The method only returns the chosen context
 * and writes nothing to the session itself.
 */
package com.taldezo.iam.flow.shared.application.configuration.context.policy;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        description = """
                <p>With this context retention policy, the configuration context is evaluated once for every session.</p>
                <p>The context is determined during the first request in the session and is re-used for subsequent requests.</p>
                """
)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class SessionContextRetentionPolicy implements ContextRetentionPolicy {

    private static final ELogger LOG = ELoggerFactory.getLogger(SessionContextRetentionPolicy.class);

    /**
     * Defaults to false, so once a session context is present it is returned without calling the
     * extractor at all.
     */
    @BooleanProperty(
            description = """
                    <p>If this option is enabled, the context is allowed to change and therefore is re-evaluated for each request.</p>
                    <p>If the context extractor determines a new context for a request, the context is changed. Otherwise, the session
                    context will be re-used. For this to work, the context extractor must be configured without a fallback context,
                    otherwise the fallback context will always be used instead of the session context.</p>
                    """,
            defaultValue = "false",
            optional = true
    )
    private boolean allowChange;

    @Override
    public ConfigurationContext determineConfigurationContext(
            ContextExtractor requestContextExtractor,
            HttpServletRequest request,
            SessionConfigurationContextSupplier sessionContextSupplier) {

        // The session lookup always comes first. While a session context exists, the extractor is
        // called only when allowChange is set.
        Optional<ConfigurationContext> sessionContext = sessionContextSupplier.getContext();
        if (sessionContext.isPresent()) {
            if (allowChange) {
                Optional<ConfigurationContext> requestContext = requestContextExtractor.getContext(request);
                // A request context equal to the session one is not a change and falls through to
                // the session return. An empty request context also keeps the session value.
                // Example: session A with request B returns B; session A with request A, or with
                // no request context, returns A.
                if (requestContext.isPresent() && !requestContext.get().equals(sessionContext.get())) {
                    LOG.debug("Changing configuration context from %s to %s"
                            .formatted(LogUtil.quote(sessionContext.get()), LogUtil.quote(requestContext.get())));
                    return requestContext.get();
                }
            }

            LOG.debug("Using configuration context from session: " + LogUtil.quote(sessionContext.get()));
            return sessionContext.get();
        }

        // No session context exists yet, so the request's extracted context is used. On the first
        // request of a session, this is how its context is determined.
        Optional<ConfigurationContext> requestContext = requestContextExtractor.getContext(request);
        if (requestContext.isPresent()) {
            LOG.debug("Using configuration context from request: " + LogUtil.quote(requestContext.get()));
            return requestContext.get();
        }

        // Neither the session nor the request supplied a context, so the default context is the
        // final result.
        LOG.debug("Using default configuration context");
        return ConfigurationContext.defaultContext();
    }
}
