/*
 * Configures a single-value resource that reads a date from a context data item and renders it
 * with a DateTimeFormatter built from a configurable pattern. At validation time the pattern is
 * tried by building a formatter, and an IllegalArgumentException becomes a constraint violation on
 * the pattern field. The formatter is built in the builder constructor and rebuilt after config
 * activation by prepareDateFormatter. Callers read the prepared formatter through
 * getDateFormatter. With the no-arguments constructor it stays null until prepareDateFormatter has
 * run.
 */
package com.taldezo.iam.oauth2.application.configuration.resource;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.application.configuration.contextdata.DateContextDataItemNameConfig;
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
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.format.DateTimeFormatter;

@Plugin(
        displayName = "OAuth 2.0 LocalDate Context Data Resource",
        description = "A resource provider providing LocalDates from a context data field. A LocalDate is a date without a time zone, as used for birthdays for example."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public class OAuth2LocalDateContextDataResourceProviderConfig extends AbstractOAuth2SingleResourceProviderConfig {

    @Getter
    @PluginProperty(
            description = "The date context data element to be returned by this resource.",
            optional = false)
    private DateContextDataItemNameConfig contextDataItem;

    /**
     * MMM, as in dd-MMM-yyyy, renders an abbreviated month name, which ofPattern takes from the
     * default locale.
     */
    @StringProperty(
            description = "The pattern to format the local date value.",
            defaultValue = "yyyy-MM-dd",
            suggestedValues = {
                    "yyyy-MM-dd",
                    "dd.MM.yyyy",
                    "MM/dd/yyyy",
                    "dd-MMM-yyyy",
                    "yyyy-MM-dd",
            },
            optional = true)
    private String pattern;

    /**
     * Must equal the field name, because the validator looks up the pattern under this key.
     */
    private static final String PATTERN_FIELD = "pattern";

    /**
     * Not a plugin property. It is derived from pattern and kept so that every format call reuses
     * one immutable formatter.
     */
    private DateTimeFormatter dateFormatter;

    /**
     * Builds the formatter eagerly, so a builder given a malformed pattern throws
     * IllegalArgumentException here rather than later.
     */
    @Builder
    public OAuth2LocalDateContextDataResourceProviderConfig(String identifier, DateContextDataItemNameConfig contextDataItem, String pattern, ClaimConditionConfig condition) {
        super(identifier, condition);
        this.contextDataItem = contextDataItem;
        this.pattern = pattern;
        this.dateFormatter = createDateFormatter(pattern);
    }

    @ConfigurationValidator
    @SuppressWarnings("unused")
    public static void validatePattern(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        String patternConfigValue = StringPropertyValueReader.effectiveStringConfigValue(config, PATTERN_FIELD, env, context);
        try {
            // The formatter is thrown away; only whether it can be built matters.
            createDateFormatter(patternConfigValue);
        } catch (IllegalArgumentException e) {
            // Keeps the original exception as the cause and quotes the rejected pattern in the
            // message.
            throw new PropertyConstraintViolationException(
                    PATTERN_FIELD, config, env, context,
                    "The configured pattern " + LogUtil.quote(patternConfigValue) + " is unsupported.", e);
        }
    }

    /**
     * Covers instances made through the no-arguments constructor, where the builder constructor
     * never set the formatter.
     */
    @AfterConfigActivation
    void prepareDateFormatter() {
        this.dateFormatter = createDateFormatter(pattern);
    }

    /**
     * Shared by the constructor, the validator and activation, so all three accept the same
     * patterns. ofPattern throws IllegalArgumentException for a malformed pattern such as one with
     * an unclosed quote.
     */
    private static DateTimeFormatter createDateFormatter(String patternConfigValue) {
        return DateTimeFormatter.ofPattern(patternConfigValue);
    }

    public DateTimeFormatter getDateFormatter() {
        return dateFormatter;
    }
}
