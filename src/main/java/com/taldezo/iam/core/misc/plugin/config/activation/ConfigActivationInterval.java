package com.taldezo.iam.core.misc.plugin.config.activation;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.function.Supplier;

/**
 * Determines the interval for activation checks. A default value can be overwritten from
 * environment variables or from properties.
 */
public final class ConfigActivationInterval {

    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigActivationInterval.class);

    /**
     * Throws even when reached through reflection; the class only offers static helpers.
     */
    private ConfigActivationInterval() {
        throw new IllegalStateException();
    }

    /**
     * Returns the environment variable value, or else the provided property, if they are valid numbers.
     * Falls back to the default provided interval.
     */
    // Package-private for testing
    @VisibleForTesting
    static Duration internalIntervalOrDefault(
            Duration defaultInterval, Supplier<String> fromEnv, Supplier<String> fromProperties) {

        // The environment value wins over properties. A null value or text such as " 500" with a
        // space makes parseLong throw, so the next source is tried.
        try {
            long customInterval = Long.parseLong(fromEnv.get());
            LOG.debug("Using custom [configCheckIntervalMillis] from environment: " + customInterval);
            // Any value parseLong accepts is used as is, including zero and negative values.
            return Duration.ofMillis(customInterval);
        } catch (NumberFormatException e) {
            // Continue below
        }

        try {
            long customInterval = Long.parseLong(fromProperties.get());
            LOG.debug("Using custom [configCheckIntervalMillis] from properties: " + customInterval);
            return Duration.ofMillis(customInterval);
        } catch (NumberFormatException e) {
            // Continue below
        }

        LOG.debug("Using default [configCheckIntervalMillis]: " + defaultInterval);
        return defaultInterval;
    }
}
