/*
 * Configures a custom claim whose value is a date-and-time context data item formatted as text. A
 * static validator first checks the configured pattern and timezone by property name; after
 * activation prepareDateFormat builds one FastDateFormat from them; logic then returns an
 * extractor that reads the context data item and formats it with that stored format. The formatter
 * is only usable once activation has run, since dateFormat stays null until then.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.core.application.configuration.contextdata.DateAndTimeContextDataItemNameConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomContextDataDateAsStringClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.application.configuration.validator.FastDateFormatPatternValidator;
import com.taldezo.iam.plugin.framework.application.configuration.validator.ZoneIdValidator;

import java.time.ZoneId;
import java.util.TimeZone;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

@Plugin(displayName = "Formatted Date And Time Context Data Custom Claim",
        description = "A custom claim containing a <i>Date and Time</i> value (from the "
                + "context data of the " + "user) formatted as string.</p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class CustomContextDataDateAsStringClaimConfig extends GenericCustomClaimConfig {

    /**
     * Supplies the context data item name read by the value extractor in logic.
     */
    @PluginProperty(description = "The name of the date and time context data element to be returned in this claim.",
            optional = false, displayName = "Context Data")
    @Getter
    private DateAndTimeContextDataItemNameConfig contextDataName;

    /**
     * Used as the FastDateFormat pattern, so with the suggested "dd.MM.yyyy" a value on the 3rd of
     * May 2024 becomes "03.05.2024".
     */
    @StringProperty(description = "The pattern to format the date value with.", optional = true,
            defaultValue = "yyyy-MM-dd",
            suggestedValues = { "yyyy-MM-dd", "dd.MM.yyyy", "MM/dd/yyyy", "dd-MMM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss" })
    private String pattern;
    /**
     * Must equal the pattern field's name, because the validator finds the property by this
     * string.
     */
    private static final String PATTERN_FIELD = "pattern";


    @StringProperty(description = "<p>The timezone that should be used when formatting the date value. "
            + "If nothing is configured the timezone of the server is taken.</p>\n"
            + "<p>See <a href=\"https://docs.oracle.com/en/java/javase/21/docs/api/java.base/java/time/ZoneId.html\"> for more examples.</p>\n",
            optional = true,
            suggestedValues = { "Europe/Zurich", "US/Pacific", "CET", "GMT", "UTC" })
    private String timezone;
    /**
     * Must equal the timezone field's name for the same reason as PATTERN_FIELD.
     */
    private static final String TIMEZONE_FIELD = "timezone";

    /**
     * Derived, not a configured property; written only by prepareDateFormat.
     */
    @Getter
    private FastDateFormat dateFormat;

    /**
     * Leaves dateFormat null; it is built only by prepareDateFormat.
     */
    @Builder
    public CustomContextDataDateAsStringClaimConfig(String claimName, ClaimConditionConfig claimCondition,
            DateAndTimeContextDataItemNameConfig contextDataName, String pattern, String timezone) {
        super(claimName, claimCondition);
        this.contextDataName = contextDataName;
        this.pattern = pattern;
        this.timezone = timezone;
    }

    /**
     * Static so it can run against the raw configuration before any instance exists; it checks the
     * property named "pattern" as a FastDateFormat pattern and the one named "timezone" as a zone
     * ID, reporting problems through ConfigurationException.
     */
    @ConfigurationValidator
    public static void validateConfiguredTimezoneAndDatePattern(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        FastDateFormatPatternValidator.validateFastDateFormatPattern(config, PATTERN_FIELD, env, context);
        ZoneIdValidator.validateZoneId(config, TIMEZONE_FIELD, env, context);
    }

    @AfterConfigActivation
    void prepareDateFormat() {
        // Building the format once here keeps pattern parsing out of every claim extraction;
        // FastDateFormat instances are thread-safe, so one is shared by all requests.
        dateFormat = createDateFormat();
    }

    private FastDateFormat createDateFormat() {
        // isBlank covers null, empty and whitespace-only values, so a timezone of "  " falls back
        // to the server default just like an unset one.
        if (StringUtils.isBlank(timezone)) {
            return FastDateFormat.getInstance(pattern, TimeZone.getDefault());
        } else {
            // ZoneId.of accepts region IDs such as "Europe/Zurich" and fixed IDs such as "UTC",
            // and throws DateTimeException for unknown ones; the result is converted to the
            // TimeZone type FastDateFormat expects.
            ZoneId zoneId = ZoneId.of(timezone);
            return FastDateFormat.getInstance(pattern, TimeZone.getTimeZone(zoneId));
        }
    }

    @Override
    public UserClaimExtractor<?> logic() {
        // The outer formatter supplier looks up dateFormat only when it is invoked, so it uses the
        // format prepared at activation; a new ContextDataClaimValueExtractor is created on each
        // call of its supplier, using the context data name and the current claim name.
        return new CustomContextDataDateAsStringClaimExtractor(this::getClaimName, this::getClaimCondition,
                () -> new ContextDataClaimValueExtractor(contextDataName.getContextDataName(), getClaimName()),
                () -> dateFormat::format);
    }

}
