/*
 * Configures a resource provider that returns one date and time context data item, formatted as
 * text with a FastDateFormat built from the configured pattern. The formatter is made right away
 * in the builder constructor, or after activation for instances created through the no-args
 * constructor. A static validator checks the pattern field of the raw configuration, and the
 * identifier and condition are handed to AbstractOAuth2SingleResourceProviderConfig.
 */
package com.taldezo.iam.oauth2.application.configuration.resource;

import com.taldezo.iam.core.application.configuration.contextdata.DateAndTimeContextDataItemNameConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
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

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;

@Plugin(
        displayName = "OAuth 2.0 Date Context Data Resource",
        description = "A resource provider providing a <i>Date and Time</i> value from a context data field, formatted with the configured pattern."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public class OAuth2DateContextDataResourceProviderConfig extends AbstractOAuth2SingleResourceProviderConfig {

    /**
     * Required; names the context data item whose date value the resource returns.
     */
    @Getter
    @PluginProperty(
            description = "The date and time context data element to be returned by this resource.",
            optional = false)
    private DateAndTimeContextDataItemNameConfig contextDataItem;

    /**
     * Defaults to yyyy-MM-dd. Some suggestions include a time, such as yyyy-MM-dd HH:mm:ss, which
     * adds hours, minutes and seconds.
     */
    @StringProperty(
            description = "The pattern to format the date value.",
            defaultValue = "yyyy-MM-dd",
            suggestedValues = { "yyyy-MM-dd", "dd.MM.yyyy", "MM/dd/yyyy", "dd-MMM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss" },
            optional = true)
    private String pattern;

    /**
     * Must equal the name of the pattern field, because the validator looks the value up by this
     * name; renaming the field without updating this constant breaks the check.
     */
    private static final String PATTERN_FIELD = "pattern";

    /**
     * Derived from pattern rather than configured. FastDateFormat is thread-safe, so one instance
     * can serve all calls that format with it.
     */
    @Getter
    private FastDateFormat dateFormat;

    @Builder
    public OAuth2DateContextDataResourceProviderConfig(String identifier, DateAndTimeContextDataItemNameConfig contextDataItem, String pattern, ClaimConditionConfig condition) {
        super(identifier, condition);
        this.contextDataItem = contextDataItem;
        this.pattern = pattern;
        // Built eagerly so that builder-made instances are usable without the activation hook; an
        // invalid pattern makes getInstance throw IllegalArgumentException right here.
        this.dateFormat = FastDateFormat.getInstance(pattern);
    }

    @ConfigurationValidator
    @SuppressWarnings("unused")
    public static void validatePattern(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        // Checks the configured pattern through FastDateFormatPatternValidator under
        // PATTERN_FIELD, so a bad pattern is reported as a configuration problem instead of as an
        // exception from FastDateFormat.
        FastDateFormatPatternValidator.validateFastDateFormatPattern(config, PATTERN_FIELD, env, context);
    }

    /**
     * The no-args constructor leaves dateFormat null. This builds it from the configured pattern
     * once the configuration is active.
     */
    @AfterConfigActivation
    void prepareDateFormat() {
        // Replaces any formatter already set, so the result always matches the current pattern.
        this.dateFormat = FastDateFormat.getInstance(pattern);
    }
}
