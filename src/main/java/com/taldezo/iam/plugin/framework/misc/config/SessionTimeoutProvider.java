package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import java.time.Duration;

/**
 * Provides the session idle timeout.
 */
public interface SessionTimeoutProvider {
    /**
     * Return the session idle timeout for the given configuration context.
     *
     * @param context configuration context of the current request
     *
     * @return session idle timeout
     */
    Duration getSessionIdleTimeout(ConfigurationContext context);
}
