/*
 * Describes a date-and-time value provider that takes its text from a nested string value provider
 * and holds an ordered list of patterns to parse that text with. At configuration time, a static
 * validator checks every configured pattern through the shared FastDateFormat pattern validator.
 * At run time, the getters hand the nested provider and the compiled formats to the consumer.
 * getFormats keeps the list order, so an earlier pattern is offered before a later one that could
 * also match.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.DateAndTimeValueProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.application.configuration.validator.FastDateFormatPatternValidator;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;

@Plugin(displayName = "Date-Time From String Value Provider",
        description = "Parses and provides a date and time value from a string.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DateAndTimeFromStringValueProviderConfig implements DateAndTimeValueProviderConfig {
    /**
     * Shared by the property's display name and the formats description, so the description refers
     * to the property by the name it is shown under.
     */
    private static final String STRING_VALUE_PROVIDER_DISPLAY_NAME = "String Value Provider";

    /**
     * Key under which the validator reads the formats list; it matches the field name formats.
     */
    private static final String FORMATS_PROPERTY = "formats";
    private static final String FORMATS_DISPLAY_NAME = "Formats";

    @PluginProperty(optional = false, displayName = STRING_VALUE_PROVIDER_DISPLAY_NAME,
            description = "The string to convert to a date.\n"
                    + "<p>Examples of strings supported by the default formats:\n"
                    + "<ul>\n"
                    + "\t<li>2011-12-03T10:15:30+01:00</li>\n"
                    + "\t<li>2011-12-03T10:15:30+0100</li>\n"
                    + "\t<li>2011-12-03T10:15:30+01</li>\n"
                    + "\t<li>2011-12-03T10:15:30.000+01:00</li>\n"
                    + "\t<li>2011-12-03T10:15:30.000+0100</li>\n"
                    + "\t<li>2011-12-03T10:15:30.000+01</li>\n"
                    + "\t<li>2011-12-03T10:15:30Z</li>\n"
                    + "\t<li>2011-12-03T10:15:30.000Z</li>\n"
                    + "</ul></p>")
    private StringValueProviderConfig stringValueProvider;

    /**
     * The defaults differ only in the ".SSS" millisecond part and the offset form (XXX, XX, X), so
     * strings with and without milliseconds and with any listed offset form parse without extra
     * configuration.
     */
    @StringListProperty(displayName = FORMATS_DISPLAY_NAME, optional = true,
            defaultValue = {
                    "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                    "yyyy-MM-dd'T'HH:mm:ssXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
                    "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSX"},
            description = "<p>The date and time formats used to parse the value provided by " +
                    STRING_VALUE_PROVIDER_DISPLAY_NAME + ".</p>"
                    + "<p>The format is interpreted as specified in the <code>java.text.SimpleDateFormat</code> "
                    + "<a href=\"https://docs.oracle.com/en/java/javase/21/docs/api/java.base/java/text/SimpleDateFormat.html\""
                    + " target=\"_blank\">"
                    + "documentation</a>.</p>"
                    + "<p>Each format is tried sequentially, until a format matches. "
                    + "One of the formats must match, else an exception is thrown.</p>",
            exampleElements = {
                    "yyyy-MM-dd'T'HH:mm:ssZ",
                    "dd.MM.yyyy",
                    "MM/dd/yyyy",
                    "MMM dd, YYYY 'at' HH:mm z",})
    private List<String> formats;

    /**
     * Static hook that works on the raw PluginConfiguration rather than on this object's fields,
     * so bad patterns are reported as a ConfigurationException during configuration.
     */
    @ConfigurationValidator
    public static void validateConfiguredTimezoneAndDateFormat(PluginConfiguration config,
            ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {

        // Only the patterns are checked, because no sample string exists here to test against
        // them, unlike the static date-and-time config, which also checks its value.
        FastDateFormatPatternValidator.validateFastDateFormatPatterns(config, FORMATS_PROPERTY, env, context);
    }

    /**
     * Exposes the nested provider under a different name than the field; the string it yields is
     * the input the formats are meant to parse.
     */
    public StringValueProviderConfig getValueProviderConfig() {
        return stringValueProvider;
    }

    /**
     * Builds a new list on each call by passing every pattern through FastDateFormat.getInstance,
     * which caches instances per pattern and uses the default time zone and locale. The order is
     * kept, and toList returns an unmodifiable list. This relies on formats being set, for example
     * from the default list.
     */
    public List<FastDateFormat> getFormats() {
        return formats.stream().map(FastDateFormat::getInstance).toList();
    }
}
