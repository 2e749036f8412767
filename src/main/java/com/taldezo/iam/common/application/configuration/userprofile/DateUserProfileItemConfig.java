/*
 * Configures a date-typed user profile item: a format pattern, optional absolute or day-relative
 * bounds, and how the value is transformed before it is persisted. Two static validators check the
 * raw plugin configuration. One checks that the earliest and latest dates parse under the
 * configured format, and the other checks that the bounds are not reversed. After activation, a
 * FastDateFormat is built from the format string. getProfileItemLogic hands that formatter, with
 * the unparsed bounds, to DateProfileItemLogic, so createDateFormatter must run before
 * getProfileItemLogic or the logic gets a null formatter.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import static com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader.effectiveIntegerConfigValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.taldezo.iam.common.domain.model.user.profileitems.DateProfileItemLogic;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.text.ParseException;
import java.util.Date;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

@Plugin(
        description = "Plugin to hold a configurable user profile item of type date (potentially including time information). This will correspond to a text input field is added to the user's context data, provided that the property name matches the property name in the configured user data. The date format can be configured as well acceptable date ranges. These can be absolute dates or in number of days relative to the current day.",
        displayName = DateUserProfileItemConfig.DATE_USER_PROFILE_ITEM_DISPLAY_NAME)
@NoArgsConstructor
public class DateUserProfileItemConfig extends UserProfileItemConfigBase
{
    public static final String DATE_USER_PROFILE_ITEM_DISPLAY_NAME = "Date User Profile Item";

    /**
     * Used both by createDateFormatter and by the validators, so minDate and maxDate only pass
     * validation when written in this same pattern.
     */
    @StringProperty(description = "Defines the date format of this item. The format is used for server-side validations and must correspond to other config options, such as \"Earliest Date\" and \"Latest Date\".",
            optional = true,
            displayName = DATE_FORMAT_DISPLAY_NAME,
            allowedValues =
                    { "dd.MM.yyyy", "dd-MM-yyyy", "MM-dd-yyyy" },
            defaultValue = "dd.MM.yyyy")
    private String dateFormat;

    /**
     * Built from dateFormat by createDateFormatter rather than by either constructor, so it stays
     * null until that hook runs; the suppression covers that gap.
     */
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private FastDateFormat dateFormatter;

    private static final String DATE_FORMAT_DISPLAY_NAME = "Date Format";

    /**
     * Nullable; checkNotEarlier compares it with maxRelative only when both are set, and it is
     * never compared with maxDate.
     */
    @IntegerProperty(description = "<p>The \"minimum relative value\" is the lower limit (earliest possible) for allowed difference in days to the current date.</p>" +
            "<p>Examples: A value of 1 means that tomorrow is the earliest possible day to enter, a value of -365 means that the entered date can be at most one year in the past.</p>",
            exampleValues = { -365, -1, 7, 730 },
            optional = true,
            notCombinableWith = "minDate",
            displayName = MIN_RELATIVE_DISPLAY_NAME)
    private Integer minRelative;

    public static final String MIN_RELATIVE_DISPLAY_NAME = "Minimum Relative [days]";

    /**
     * Kept as the raw string and passed unparsed to the profile item logic; checkDateFormats only
     * guarantees that a non-blank value parses with the configured format.
     */
    @StringProperty(description = "<p>The earliest date allowed to be filled in. This cannot be used together with \"Minimum Relative\" and must be in the same format as specified in \"Date Format\".</p>",
            optional = true,
            displayName = MIN_DATE_DISPLAY_NAME,
            notCombinableWith = "minRelative")
    private String minDate;

    public static final String MIN_DATE_DISPLAY_NAME = "Earliest Date";

    /**
     * Nullable like minRelative; a value below minRelative is reported against this property, not
     * against minRelative.
     */
    @IntegerProperty(description = "<p>The \"maximum relative value\" is the upper limit (last possible) for allowed difference in days to the current date. " +
            "This cannot be used together with \"Max Date\".</p>" +
            "<p>Examples: A value of 1 means that tomorrow is the latest possible day to enter, a value of -365 means that the entered date has to be at least one year in the past. " +
            "Use this property to configure a minimal required age.</p>",
            exampleValues = { -365, -1, 7, 730 },
            optional = true,
            notCombinableWith = "maxDate",
            displayName = "Maximum Relative [days]")
    private Integer maxRelative;

    @StringProperty(description = "<p>The latest date allowed to be filled in. This cannot be used together with \"Maximum Relative\" and it must be in the same format as specified in \"Date Format\".</p>",
            optional = true,
            displayName = MAX_DATE_DISPLAY_NAME,
            notCombinableWith = "maxRelative")
    private String maxDate;

    private static final String MAX_DATE_DISPLAY_NAME = "Latest Date";

    /**
     * Passed unchanged to DateProfileItemLogic, which decides what each transformation means.
     */
    @EnumProperty(description = "Defines how the date value should be transformed before it is persisted." +
            "<ul>" +
            "<li>DATE: the date value is transformed to a java.util.Date object (date with time, where all time values are set to 0).<br>" +
            "Use 'Date And Time Context Data Item Config' for the corresponding context data item in the persister.</li>" +
            "<li>LOCAL_DATE: the date value is transformed to a java.time.LocalDate object (date only).<br>" +
            "Use 'Local Date Context Data Item Config' for the corresponding context data item in the persister.</li>" +
            "<li>STRING: the date value is transformed to a String as defined by \"Date Format\"." +
            "<br>Use 'String Context Data Item Config' for the corresponding context data item in the persister.</li>" +
            "</ul>",
            defaultValue = "LOCAL_DATE",
            optional = true)
    private DateProfileItemLogic.DateTransformation dateTransformation;


    @Override
    public ProfileItemType getItemType()
    {
        return ProfileItemType.DATE;
    }

    /**
     * Sets only configuration values and leaves dateFormatter untouched, and it applies no
     * defaults, so a null dateFormat or dateTransformation passed here stays null.
     */
    @Builder
    public DateUserProfileItemConfig(String stringResourceKey, String propertyName, boolean optional, boolean modifiable, boolean validateOnlyChangedValues, boolean sortable, String dateFormat,
                                     DateProfileItemLogic.DateTransformation dateTransformation, Integer minRelative, String minDate, Integer maxRelative, String maxDate)
    {
        super(stringResourceKey, propertyName, optional, modifiable, validateOnlyChangedValues, sortable);

        this.dateFormat = dateFormat;
        this.dateTransformation = dateTransformation;
        this.minRelative = minRelative;
        this.minDate = minDate;
        this.maxRelative = maxRelative;
        this.maxDate = maxDate;
    }

    @AfterConfigActivation
    void createDateFormatter()
    {
        // FastDateFormat instances are cached and thread-safe, so the one formatter can be shared
        // by the logic objects built later; an invalid pattern throws IllegalArgumentException out
        // of this hook, because unlike getDateFormatValue it catches nothing.
        this.dateFormatter = FastDateFormat.getInstance(this.dateFormat);
    }

    /**
     * Reads the effective dateFormat for the given environment and context; an unusable pattern
     * yields null instead of an exception, so each validator can skip its date checks rather than
     * fail on the format itself.
     */
    private static FastDateFormat getDateFormatValue(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyTypeMismatchException
    {
        String dateFormat = effectiveStringConfigValue(pc, "dateFormat", env, context);
        try
        {
            return FastDateFormat.getInstance(dateFormat);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    @Nullable
    private static Date parseDate(FastDateFormat df, String date)
    {
        // Empty input and unparsable input both come back as null, so callers must look at the
        // original string to tell an absent bound from a bad one, as checkDateFormats does with
        // isNotBlank.
        if (df == null || StringUtils.isEmpty(date))
        {
            return null;
        }

        try
        {
            return df.parse(date);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    //check validity of dates with given dateformat
    @ConfigurationValidator
    public static void checkDateFormats(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws PropertyConstraintViolationException, PropertyTypeMismatchException
    {
        FastDateFormat df = getDateFormatValue(pc, env, context);
        // Without a usable formatter there is nothing to parse against, so neither date is
        // checked.
        if (df == null)
        {
            return;
        }

        String minDate = effectiveStringConfigValue(pc, "minDate", env, context);
        Date minDateObj = parseDate(df, minDate);
        // Example with "dd.MM.yyyy": a value written with hyphens and the year first fails to
        // parse, parseDate returns null while the string is not blank, and minDate is rejected. An
        // empty value also gives null but passes, and so does a whitespace-only value, since
        // isNotBlank is false for it even though the parse was attempted.
        if (isNotBlank(minDate) && minDateObj == null)
        {
            throw new PropertyConstraintViolationException("minDate", pc, env, context, "wrong date format.");
        }

        String maxDate = effectiveStringConfigValue(pc, "maxDate", env, context);
        Date maxDateObj = parseDate(df, maxDate);
        if (isNotBlank(maxDate) && maxDateObj == null)
        {
            throw new PropertyConstraintViolationException("maxDate", pc, env, context, "wrong date format.");
        }
    }

    //check min and max values and dates are not in wrong order e. g. min > max
    @ConfigurationValidator
    public static void checkNotEarlier(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws PropertyConstraintViolationException, PropertyTypeMismatchException
    {
        //check relatives
        Integer minRel = effectiveIntegerConfigValue(pc, "minRelative", env, context);
        Integer maxRel = effectiveIntegerConfigValue(pc, "maxRelative", env, context);
        // Example: minRelative 7 and maxRelative -1 give -1 compareTo 7 below zero, so maxRelative
        // is reported; equal values pass, and the check is skipped when either value is unset.
        if (minRel != null && maxRel != null && maxRel.compareTo(minRel) < 0)
        {
            throw new PropertyConstraintViolationException("maxRelative", pc, env, context, "The maximal relative value cannot be smaller than the minimal relative value.");
        }

        //check dates
        String minDate = effectiveStringConfigValue(pc, "minDate", env, context);
        String maxDate = effectiveStringConfigValue(pc, "maxDate", env, context);
        // Validators are static and independent, so the format is read again here. If it is
        // invalid, df is null, both parses return null and the order check below is skipped.
        FastDateFormat df = getDateFormatValue(pc, env, context); //need to get the dateformat again

        Date maxDateObj = parseDate(df, maxDate);
        Date minDateObj = parseDate(df, minDate);
        // before is strict, so a maxDate on the same day as minDate passes and only a maxDate at
        // least one day earlier is rejected; pairs that mix a relative and an absolute bound are
        // not compared.
        if (minDateObj != null && maxDateObj != null && maxDateObj.before(minDateObj))
        {
            throw new PropertyConstraintViolationException("maxDate", pc, env, context, "The maximal date cannot be before the minimal date.");
        }
    }

    @Override
    public DateProfileItemLogic getProfileItemLogic()
    {
        // The bounds go over as configured strings and integers, together with the shared
        // formatter that createDateFormatter prepared.
        return DateProfileItemLogic.builder()
                .dateFormatter(dateFormatter)
                .dateTransformation(dateTransformation)
                .optional(isOptional())
                .modifiable(isModifiable())
                .maxDate(maxDate)
                .maxRelative(maxRelative)
                .minDate(minDate)
                .minRelative(minRelative)
                .validateOnlyChangedValues(isValidateOnlyChangedValues())
                .build();
    }
}
