/*
 * Defines how the configuration context used for a request is chosen from request and session
 * sources.
 */
package com.taldezo.iam.flow.shared.application.configuration.context.policy;

import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

public interface ContextRetentionPolicy {

    /**
     * The session supplier is a callback, so an implementation reads the stored session context
     * only if it needs it.
     */
    ConfigurationContext determineConfigurationContext(
            ContextExtractor requestContextExtractor,
            HttpServletRequest request,
            SessionConfigurationContextSupplier sessionContextSupplier);
}
