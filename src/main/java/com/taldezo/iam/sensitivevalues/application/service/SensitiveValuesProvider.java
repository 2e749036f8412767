package com.taldezo.iam.sensitivevalues.application.service;

import java.util.List;
import java.util.Optional;

/**
 * A store of sensitive values (passwords, secrets) kept outside the configuration. A configuration
 * property refers to a value by its key (its external storage id).
 */
public interface SensitiveValuesProvider {

    /**
     * @return the value stored under the key, empty if there is none
     */
    Optional<String> getSensitiveValue(String key);

    /**
     * @return all keys that hold a value, sorted
     */
    List<String> getAllDefinedKeys();

    /**
     * Stores the value under the key, replacing a previous one.
     */
    void setSensitiveValue(String key, String value);

    /**
     * Removes the key and its value; a missing key is ignored.
     */
    void deleteSensitiveValue(String key);
}
