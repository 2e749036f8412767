package com.taldezo.iam.core.misc.impl.authen;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Provides localized string resources by key.
 */
public interface StringResourceProvider {

    /**
     * Provides a localized string resource for the given key.
     * @param key not {@code null}
     */
    Optional<String> translateResourceKey(Locale locale, String key);

    /**
     * Provides a localized string resource, using the given key and parameters.
     *
     * @param key not {@code null}
     * @param parameters optional parameters for fetching the actual string values.
     */
    Optional<String> translateResourceKey(Locale locale, String key, Map<String, Object> parameters);
}
