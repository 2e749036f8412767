/*
 * Holds the optional lower and upper bounds for a date validator, where each bound is either a day
 * offset from the current date or an absolute ISO date. The annotations mark each relative bound
 * as not combinable with its absolute counterpart. The four explicit getters turn the raw stored
 * values into typed Optionals: an Integer becomes a Period of days and a String becomes a
 * LocalDate through Dates.toLocalDate. The static checkDateFormats hook rejects a configured
 * minDate or maxDate string that Dates.isValidLocalDate refuses.
 */
package com.taldezo.iam.common.application.configuration.validation;

import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.common.api.application.configuration.validation.DateValidatorConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.base.Strings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.LocalDate;
import java.time.Period;
import java.util.Optional;

@Plugin(displayName = "Date Validator",
        typeShortName = "DateValidator",
        description = "<p>Validate a date.</p>\n" +
                      "<ul>\n" +
                      "<li>If the date was not specified, the corresponding error type is <code>REQUIRED</code>.</li>\n" +
                      "<li>If the specified date is before the minimum, the corresponding error type is <code>BEFORE_MIN_DATE</code>.</li>\n" +
                      "<li>If the specified date is after the maximum, the corresponding error type is <code>AFTER_MAX_DATE</code>.</li>\n" +
                      "</ul>")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DefaultDateValidatorConfig implements DateValidatorConfig {

    /**
     * Kept as a boxed Integer so that "not configured" stays null, which getMinRelative turns into
     * an empty Optional. The annotation can refer to MIN_DATE before its declaration because it is
     * a compile-time constant.
     */
    @IntegerProperty(description = "<p>The \"minimum relative value\" is the lower limit (earliest possible) for allowed difference in days to the current date.</p>" +
                                   "<p>Examples: A value of 1 means that tomorrow is the earliest possible date to enter, a value of -365 means that the entered date can be at most one year in the past.</p>",
            displayName = "Minimum Relative [days]",
            optional = true,
            notCombinableWith = MIN_DATE,
            exampleValues = {-365, -1, 7, 730})
    private Integer minRelative;


    /**
     * Equals the field name minDate. It serves both as the notCombinableWith target and as the
     * property key read in checkDateFormats, so renaming the field means changing this value too.
     */
    public static final String MIN_DATE = "minDate";

    /**
     * The notCombinableWith literal must match the field name minRelative exactly, since no
     * constant ties the two together.
     */
    @StringProperty(description = "<p>The earliest date allowed to be filled in." +
                                  " This cannot be used together with \"Minimum Relative\"" +
                                  " and must be in ISO 8601 format.</p>",
            optional = true,
            notCombinableWith = "minRelative",
            exampleValues = {"2011-12-03", "2018-02-06"})
    private String minDate;


    /**
     * Boxed for the same reason as minRelative. A value of -365 reaches callers as
     * Period.ofDays(-365) through getMaxRelative.
     */
    @IntegerProperty(description = "<p>The \"maximum relative value\" is the upper limit (last possible) for allowed difference in days to the current date." +
                                   " This cannot be used together with \"Max Date\".</p>" +
                                   "<p>Examples: A value of 1 means that tomorrow is the latest possible date to enter, a value of -365 means that the entered date has to be at least one year in the past." +
                                   " Use this property to configure a minimal required age.</p>",
            displayName = "Maximum Relative [days]",
            optional = true,
            notCombinableWith = DefaultDateValidatorConfig.MAX_DATE,
            exampleValues = {-365, -1, 7, 730})
    private Integer maxRelative;

    /**
     * Equals the field name maxDate and is reused as the property key in checkDateFormats.
     */
    public static final String MAX_DATE = "maxDate";

    /**
     * The literal "maxRelative" must match that field's name.
     */
    @StringProperty(description = "<p>The latest date allowed to be filled in." +
                                  " This cannot be used together with \"Maximum Relative\"" +
                                  " and it must be in ISO 8601 format.</p>",
            optional = true,
            notCombinableWith = "maxRelative",
            exampleValues = {"2011-12-03", "2018-02-06"})
    private String maxDate;


    /**
     * A null field gives an empty Optional. Otherwise the result is a day-only Period: 730 becomes
     * P730D and is not normalized into years.
     */
    public Optional<Period> getMinRelative() {
        return Optional.ofNullable(minRelative)
                .map(Period::ofDays);
    }

    /**
     * Parses the stored string again on every call, and gives an empty Optional when the field is
     * null.
     */
    public Optional<LocalDate> getMinDate() {
        return Optional.ofNullable(minDate)
                .map(Dates::toLocalDate);
    }

    /**
     * Built the same way as getMinRelative, for example -1 becomes P-1D.
     */
    public Optional<Period> getMaxRelative() {
        return Optional.ofNullable(maxRelative)
                .map(Period::ofDays);
    }

    /**
     * Built the same way as getMinDate, parsing the stored string on each call.
     */
    public Optional<LocalDate> getMaxDate() {
        return Optional.ofNullable(maxDate)
                .map(Dates::toLocalDate);
    }

    /**
     * Static and driven by the PluginConfiguration, not by an instance's fields. The effective
     * value is resolved through env and context before it is checked. minDate is checked first, so
     * if both dates are malformed only the minDate violation is thrown.
     */
    @ConfigurationValidator
    public static void checkDateFormats(PluginConfiguration pc,
                                        ConfigurationEnvironment env,
                                        ConfigurationContext context,
                                        Environment valEnv) throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        String minDate = StringPropertyValueReader.effectiveStringConfigValue(pc, DefaultDateValidatorConfig.MIN_DATE, env, context);
        // Null or empty values pass because both properties are optional. The short-circuit keeps
        // null and "" away from isValidLocalDate.
        if (!Strings.isNullOrEmpty(minDate) && !Dates.isValidLocalDate(minDate)) {
            throw new PropertyConstraintViolationException(DefaultDateValidatorConfig.MIN_DATE, pc, env, context,
                    "Date must be a valid date with format 'yyyy-MM-dd'.");
        }
        // The same check as above, applied to the upper absolute bound.
        String maxDate = StringPropertyValueReader.effectiveStringConfigValue(pc, DefaultDateValidatorConfig.MAX_DATE, env, context);
        if (!Strings.isNullOrEmpty(maxDate) && !Dates.isValidLocalDate(maxDate)) {
            throw new PropertyConstraintViolationException(DefaultDateValidatorConfig.MAX_DATE, pc, env, context,
                    "Date must be a valid date with format 'yyyy-MM-dd'.");
        }
    }

}
