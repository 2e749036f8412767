package com.taldezo.iam.plugin.framework.misc.util;

/**
 * An exception occurring during persistence of plugin configuration.
 */
public class ConfigPersistenceException extends RuntimeException {

    /**
     * Unchecked, so persistence failures pass through callers without throws clauses.
     */
    @SuppressWarnings("PMD.UnnecessaryConstructor")
    public ConfigPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
