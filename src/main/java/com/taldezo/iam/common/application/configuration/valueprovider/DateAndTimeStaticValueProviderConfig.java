/*
 * Describes a date-and-time value provider whose value is a fixed string plus the pattern to parse
 * it with. The configuration validator works in a set order: it first checks the pattern, then
 * compiles the effective format setting, and finally checks that the value string parses with it.
 * At run time, getFormat compiles the stored pattern and getValue returns the raw string, leaving
 * the parsing to the caller.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.DateAndTimeValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.validator.FastDateFormatPatternValidator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;

@Plugin(displayName = "Static Date And Time Value Provider",
        description = "Defines a static date and time value to be provided.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class DateAndTimeStaticValueProviderConfig implements DateAndTimeValueProviderConfig {
    /**
     * Public key by which the validator finds the value property; it matches the field name value.
     */
    public static final String VALUE_PROPERTY = "value";
    public static final String VALUE_DISPLAY_NAME = "Value";

    /**
     * Required, and it must parse with the format property, which the validator enforces.
     * FORMAT_DISPLAY_NAME is used here before its declaration, which compiles because it is a
     * compile-time constant.
     */
    @StringProperty(optional = false, displayName = VALUE_DISPLAY_NAME,
            exampleValues = {
                    "2023-02-08T14:27:16+0100",
                    "01.01.1970",
                    "07/30/1947",
                    "Jul 20, 1969 at 20:17 CET"},
            description = "<p>The date and time value to be provided.</p>"
                    + "<p>The string provided by this plugin will be parsed as a date and time value with "
                    + "the format specified in " + FORMAT_DISPLAY_NAME + ".</p>")
    private String value;

    /**
     * Key used by the validator to read the format setting; it matches the field name format.
     */
    private static final String FORMAT_PROPERTY = "format";
    private static final String FORMAT_DISPLAY_NAME = "Format";

    /**
     * Optional. With the default pattern, a value like the first example, ending in +0100, parses
     * because Z accepts an offset written as +HHMM.
     */
    @StringProperty(optional = true, defaultValue = "yyyy-MM-dd'T'HH:mm:ssZ", displayName = FORMAT_DISPLAY_NAME,
            exampleValues = {
                    "yyyy-MM-dd'T'HH:mm:ssZ",
                    "dd.MM.yyyy",
                    "MM/dd/yyyy",
                    "MMM dd, YYYY 'at' HH:mm z"
            },
            description = "<p>The date and time format used to parse the value provided by "
                    + VALUE_DISPLAY_NAME + ".</p>"
                    + "<p>The format is interpreted as specified in the "
                    + "<tt>java.text.SimpleDateFormat</tt> "
                    + "<a href=\"https://docs.oracle.com/en/java/javase/"
                    + "17/docs/api/java.base/java/text/SimpleDateFormat.html\" target=\"_blank\">"
                    + "documentation</a>.</p>")
    private String format;

    /**
     * Validating the pattern before compiling it matters, because FastDateFormat.getInstance
     * throws IllegalArgumentException on a malformed pattern, and the value check needs a compiled
     * format.
     */
    @ConfigurationValidator
    public static void validateConfiguredTimezoneAndDateFormat(PluginConfiguration config,
            ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {

        // first validate the "format" configuration string
        FastDateFormatPatternValidator.validateFastDateFormatPattern(config, FORMAT_PROPERTY, env, context);

        // use it to validate the "value" configuration string
        FastDateFormat format = FastDateFormat.getInstance(
                StringPropertyValueReader.effectiveStringConfigValue(config, FORMAT_PROPERTY, env, context));
        // The value is checked against the effective format, so a value like 01.01.1970 passes
        // with dd.MM.yyyy but not with the default pattern, which expects a time and an offset.
        FastDateFormatPatternValidator.validateTimeAndDateMatchesFastDateFormat(
                config, VALUE_PROPERTY, env, context, format);
    }

    /**
     * Compiles the stored pattern on each call through the caching FastDateFormat factory, with
     * the default time zone and locale; it relies on format being set.
     */
    public FastDateFormat getFormat() {
        return FastDateFormat.getInstance(format);
    }

    /**
     * Returns the unparsed string; turning it into a date with getFormat is left to the caller.
     */
    public String getValue() {
        return value;
    }
}
