/*
 * Configures a value provider that yields a date and time looked up by key in an ordered list of
 * value maps. Unlike the boolean variant it has no fallback flag, so per the description a missing
 * key yields null. A string value must be in ISO 8601 form, as in the description's example, or an
 * error follows.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.DateAndTimeValueProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(
        displayName = "Date And Time From Map Value Provider",
        description = "Defines a date and time value to be provided from a Value Map Provider and a key. If the key is not present, " +
                "an empty value (null) is returned.\n<p>If the provided value is a string, the value provider will automatically " +
                "attempt to convert it to a date and time representation.</p>\n<p>For this, the provided date-time string must " +
                "be in ISO8601 format (e.g. 2025-10-27T10:02:00Z).</p>\n<p>If the value is an incompatible type, or converting " +
                "the string is impossible, an error is thrown.</p>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DateAndTimeFromMapValueProviderConfig implements DateAndTimeValueProviderConfig {
    @PluginListProperty(
            description = "Value maps from which the date and time to be provided is selected. " +
                    "If a key occurs in more than one value map, " +
                    "the providers further down in the list take precedence.",
            optional = false
    )
    @Singular
    private List<ValueMapProviderConfig> valueMaps;

    /**
     * Matched exactly, so Registration_Date would not find an entry stored as registration_date.
     */
    @StringProperty(
            description = "Case-sensitive key to select the date and time in the value map.",
            exampleValues = {"registration_date", "auth_migration_date"},
            optional = false
    )
    private String key;

    /**
     * Returned as stored; with the no-argument constructor it stays null until populated.
     */
    public List<ValueMapProviderConfig> getValueMaps() {
        return valueMaps;
    }

    public String getKey() {
        return key;
    }
}
