/*
 * Describes a value provider that yields a local date by reading text from a nested string value
 * provider. Unlike the date-and-time string provider, it offers no pattern setting, so the
 * expected text form is fixed by the plugin description.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.DateValueProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Date From String Value Provider", description = """
        Provides a local date from a string.
        <p>The string must be of the format <code>YYYY-MM-DD</code> (ISO 8601)</p>
        """)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DateFromStringValueProviderConfig implements DateValueProviderConfig {
    /**
     * Required, and it is the only input; nothing in this class checks the string's form at
     * configuration time.
     */
    @Getter
    @PluginProperty(optional = false, description = "The string to convert to a date.")
    private StringValueProviderConfig stringValueProviderConfig;
}
