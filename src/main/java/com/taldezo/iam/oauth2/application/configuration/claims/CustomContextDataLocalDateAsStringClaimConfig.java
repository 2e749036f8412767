/*
 * Configures a custom claim that reads a date-only value from the user's context data and emits it
 * as a string formatted with a configurable pattern. The static validator checks the effective
 * pattern from the raw configuration before it is accepted, while prepareDateFormatter builds the
 * formatter that logic() later uses. The formatter field is therefore state shared between the
 * activation hook and the extractor, and it is null until the activation hook has run.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.application.configuration.contextdata.DateContextDataItemNameConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomContextDataLocalDateAsStringClaimExtractor;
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

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Configuration for a custom claim of type string, containing a {@link java.time.LocalDate} value taken from the user's
 * context data. The value is formatted using a configured pattern.
 */
@Plugin(displayName = "Formatted LocalDate Context Data Custom Claim",
        description = "A custom claim containing a <i>LocalDate</i> (a date without any time" +
                " information from the context data of the user) value formatted as string.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class CustomContextDataLocalDateAsStringClaimConfig extends GenericCustomClaimConfig {
    /**
     * Required setting naming the date context data item; logic() passes its item name, together
     * with the claim name, to a ContextDataClaimValueExtractor.
     */
    @Getter
    @PluginProperty(description = "The name of the date (without time) context data element to be returned in this claim.",
            optional = false, displayName = "Context Data")
    private DateContextDataItemNameConfig contextDataName;
    /**
     * Pattern letters follow DateTimeFormatter.ofPattern rules, so a value such as "dd.MM.yyyy"
     * turns the date 2000-01-01 into "01.01.2000".
     */
    @StringProperty(suggestedValues = { "yyyy-MM-dd", "dd.MM.yyyy", "MM/dd/yyyy", "dd-MMM-yyyy"},
            description = "The pattern to format the date value.",
            optional = true, defaultValue = "yyyy-MM-dd")
    private String pattern;
    /**
     * Property key used both to read the effective value in the validator and to name the property
     * in the violation it reports.
     */
    private static final String PATTERN_FIELD = "pattern";
    /**
     * Neither constructor sets this field; it is built from pattern only in prepareDateFormatter.
     */
    @Getter
    private DateTimeFormatter dateFormatter;

    @Builder
    public CustomContextDataLocalDateAsStringClaimConfig(String claimName, ClaimConditionConfig claimCondition,
            DateContextDataItemNameConfig contextDataName, String pattern) {
        super(claimName, claimCondition);
        this.contextDataName = contextDataName;
        this.pattern = pattern;
    }

    @Override
    public UserClaimExtractor<?> logic() {
        // The last supplier reads dateFormatter when it is invoked, not when logic() runs, so the
        // formatter prepared at activation is the one that formats the date.
        return new CustomContextDataLocalDateAsStringClaimExtractor(
                this::getClaimName,
                this::getClaimCondition,
                () -> new ContextDataClaimValueExtractor(contextDataName.getContextDataName(), getClaimName()),
                () -> dateFormatter::format
        );
    }


    @ConfigurationValidator
    public static void validateConfiguredTimezoneAndDatePattern(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {

        String patternConfigValue = StringPropertyValueReader.effectiveStringConfigValue(config, PATTERN_FIELD, env, context);
        try {
            // Formatting a fixed sample date catches patterns that compile but need time fields:
            // "HH:mm" passes ofPattern yet fails on a LocalDate with a DateTimeException, while an
            // unknown pattern letter already fails inside ofPattern with an
            // IllegalArgumentException.
            createDateFormatter(patternConfigValue).format(LocalDate.of(2000, 1, 1));
        } catch (IllegalArgumentException | DateTimeException e) {
            throw new PropertyConstraintViolationException(PATTERN_FIELD, config, env, context,
                    "The configured pattern " + LogUtil.quote(patternConfigValue) + " is unsupported.", e);
        }
    }

    @AfterConfigActivation
    void prepareDateFormatter() {
        dateFormatter = createDateFormatter(pattern);
    }

    private static DateTimeFormatter createDateFormatter(String patternConfigValue) {
        return DateTimeFormatter.ofPattern(patternConfigValue);
    }
}
