/*
 * A plugin-configurable pair of strings whose annotations mark both key and value as required
 * properties. Lombok supplies the builder and both constructors, and with only getters written,
 * values are set at construction.
 */
package com.taldezo.iam.core.misc.util;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "A key value pair.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class KeyValuePair {

    @StringProperty(description = "The key of the key value pair.", optional = false, exampleValues = "name")
    private String key;

    @StringProperty(description = "The value of the key value pair.", optional = false, exampleValues = "value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
