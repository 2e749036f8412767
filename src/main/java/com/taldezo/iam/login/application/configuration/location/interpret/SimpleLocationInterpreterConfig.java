/*
 * Configures one interpreter that extracts a value either from a named query parameter or from the
 * capturing group of a regex applied to the whole location URL, with an optional fallback value
 * and optional lowercasing. The annotations declare the two sources mutually exclusive and require
 * one of them, naming each other's field through the string constants.
 */
package com.taldezo.iam.login.application.configuration.location.interpret;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;
import java.util.regex.Pattern;

@Plugin(description = "A simple location interpreter to be used to extract a value either from a query parameter or with a regex from the whole location URL.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class SimpleLocationInterpreterConfig implements LocationInterpreterConfig {

    //Field name constants
    private static final String FROM_QUERY_PARAM_FIELD = "fromQueryParam";
    /**
     * These constants have to stay equal to the field names, because the annotation attributes
     * notCombinableWith and mandatoryUnless refer to the other property by this string.
     */
    private static final String WITH_URL_REGEX_FIELD = "withUrlRegex";

    /**
     * The Lombok getter is suppressed so that the hand-written Optional getter below is the only
     * accessor for this field.
     */
    @StringProperty(
            description = "The default value to be returned if no value could be extracted.",
            optional = true
    )
    @Getter(AccessLevel.NONE)
    private String defaultValue;

    /**
     * Exactly one of this field and withUrlRegex has to be set; with "lang", a URL ending in
     * "?lang=de" would yield the value of that parameter.
     */
    @StringProperty(
            description = "Query param from which the value should be extracted.",
            optional = true,
            exampleValues = "lang",
            notCombinableWith = WITH_URL_REGEX_FIELD,
            mandatoryUnless = WITH_URL_REGEX_FIELD
    )
    private String fromQueryParam;

    /**
     * The parentheses mark the part to extract; for example, "/(de|fr|it)/" applied to
     * ".../fr/page" captures "fr".
     */
    @RegexProperty(
            description = "Regex to extract the value from the whole location URL."
                    + " The value to be extracted (the capturing group) has to be surrounded by parentheses.",
            optional = true,
            exampleValues = {
                    "^(https://ebanking\\.ch/ebanking/).+$",
                    "^.+\\?(.*)$",
                    "/(de|fr|it)/"
            },
            displayName = "With URL Regex",
            notCombinableWith = FROM_QUERY_PARAM_FIELD,
            mandatoryUnless = FROM_QUERY_PARAM_FIELD
    )
    private Pattern withUrlRegex;

    /**
     * Being a primitive, this field is false whenever it is left unset, which matches the declared
     * default.
     */
    @BooleanProperty(
            description = "If enabled, the extracted value is transformed to lowercase.",
            optional = true,
            defaultValue = "false"
    )
    private boolean transformToLowercase;

    /**
     * Wraps the nullable field so that callers receive an empty Optional, rather than null, when
     * no default was configured.
     */
    @Override
    public Optional<String> getDefaultValue() {
        return Optional.ofNullable(defaultValue);
    }
}
