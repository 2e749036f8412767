/*
 * Defines a plugin configuration whose annotated fields are filled in from settings and then
 * copied into a HeaderTicketExtractor each time newExtractor is called. The header name, URL
 * encoding scheme, ticket decoder, username and roles keys, and the list of context attribute keys
 * go into the extractor's builder unchanged. The optional conversion pattern and replacement are
 * passed as Optionals. A static validator checks the pattern and replacement together, finding
 * them by their Java field names. Lombok generates a builder, an all-arguments constructor and a
 * no-arguments constructor, so instances can be created either by the framework or in code.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot;

import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.login.app.misc.oneshot.impl.HeaderTicketExtractor;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.application.configuration.validator.RegexValidator;
import com.google.common.collect.ImmutableList;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Config of {@link com.taldezo.iam.login.app.misc.oneshot.impl.HeaderTicketExtractor}
 */
@Plugin(description =
        "<p>Extracts a token from an HTTP header, decodes it using the specified ticket decoder (e.g. " +
        "JWT) and provides a \"Single-Sign-On-Credential\" to the authenticator.<br/>This extractor can be " +
        "used to verify JWTs in \"Authorization\" headers (to remove the \"Bearer \"-Prefix from the header " +
        "value use \"Header Value Conversion Pattern\" and \"Header Value Conversion " +
        "Replacement\").</p>" +
        "<p>This extractor can only be used with authenticators that are able to process Single-Sign-On-" +
        "Credentials (e.g. the \"SSO Credential Authenticator\").</p>",
        displayName = HttpHeaderTokenExtractorConfig.PLUGIN_DISPLAY_NAME)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class HttpHeaderTokenExtractorConfig implements OneShotTargetApplicationConfig.CredentialExtractorFactory {

    public static final String PLUGIN_DISPLAY_NAME = "HTTP Header Token Extractor (as SSO Credential)";

    /**
     * Required by the annotation, so a configuration without it is not accepted.
     */
    @StringProperty(description = "The name of the header.", optional = false, exampleValues = "Authorization")
    private String headerName;


    /**
     * Passed to the extractor unchanged; the default and the allowed values are declared only in
     * the annotation.
     */
    @StringProperty(displayName = "URL Encoding Scheme",
            description = "The encoding of the URL encoding.",
            optional = true,
            defaultValue = "UTF-8",
            allowedValues = {"UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII"})
    private String urlEncodingScheme;

    /**
     * The extractor uses this decoder on the header value, after any conversion by the pattern
     * below.
     */
    @PluginProperty(description = "The ticket decoder to decode the value of the HTTP header.",
            optional = false)
    private TicketDecoder decoder;

    @StringProperty(description = "The name (key) under which the extracted username is stored in the ticket " +
            "(and therefore the \"SSO Credential\")",
            optional = true,
            defaultValue = "username")
    private String usernameKey;

    @StringProperty(description = "The ticket key under which the extracted roles are stored in the ticket " +
            "(and therefore the \"SSO Credential\")",
            optional = true,
            defaultValue = "roles")
    private String rolesKey;

    /**
     * Copied with Guava's ImmutableList.copyOf in newExtractor, which requires a non-null list
     * without null elements.
     */
    @StringListProperty(description =
            "The keys in the ticket that are used as attributes in the credential under the same key name. " +
                    "These are later used as context-data fields. Note that the key must have only one " +
                    "value attached (not like roles that has multiple values). Moreover, in case there is " +
                    "no entry for the given key, the corresponding attribute value is set to null.",
            exampleElements = {"givenname", "surname", "country", "email", "company", "language", "authMethod"},
            optional = true)
    private List<String> contextProperties;

    /**
     * The annotation requests case-insensitive matching. With "^Bearer (.*)$" and replacement
     * "$1", the value "bearer XYZ" also becomes "XYZ".
     */
    @RegexProperty(displayName = HEADER_VALUE_CONVERSION_PATTERN_NAME,
            description = "<p>Regular expression pattern containing a group (a section in parentheses) that " +
                    "can be used in conjunction with property \"" + HEADER_VALUE_CONVERSION_REPLACEMENT_NAME + "\" in order to transform " +
                    "the header value before it is decoded. If the header value does not match the pattern at all, " +
                    "no transformation is performed.</p>" +
                    "<p>Example: The pattern \"^Bearer (.*)$\" and the replacement pattern \"$1\" will transform " +
                    "the header value \"Bearer ABCD1234\" to \"ABCD1234\" before it is decoded.</p>",
            exampleValues = "^Bearer (.*)$",
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE,
            optional = true)
    private Pattern headerValueConversionPattern;


    /**
     * Referenced from the annotations of both conversion properties so that each description names
     * the other. It must therefore be a compile-time constant, even though it is declared after
     * its first use.
     */
    public static final String HEADER_VALUE_CONVERSION_PATTERN_NAME = "Header Value Conversion Pattern";

    /**
     * Must equal the Java name of the pattern field, because the validator looks the property up
     * by this string; renaming the field without updating this constant breaks validation.
     */
    private static final String HEADER_VALUE_CONVERSION_PATTERN_FIELD = "headerValueConversionPattern";


    /**
     * Read only together with the pattern above; the extractor receives it as an Optional that is
     * empty when unset.
     */
    @StringProperty(displayName = HEADER_VALUE_CONVERSION_REPLACEMENT_NAME,
            description = "The replacement string used in conjunction with property \"" + HEADER_VALUE_CONVERSION_PATTERN_NAME + "\" " +
                    "in order to transform the header value. The token \"$1\" is used to reference the string " +
                    "matching the group in the pattern. See property \"" + HEADER_VALUE_CONVERSION_PATTERN_NAME + "\" for examples.",
            exampleValues = "$1",
            optional = true)
    private String headerValueConversionReplacement;

    /**
     * Like the pattern name, it appears in both properties' descriptions through constant string
     * concatenation.
     */
    public static final String HEADER_VALUE_CONVERSION_REPLACEMENT_NAME = "Header Value Conversion Replacement";

    /**
     * Must equal the Java name of the replacement field for the same reason as the pattern field
     * constant.
     */
    private static final String HEADER_VALUE_CONVERSION_REPLACEMENT_FIELD = "headerValueConversionReplacement";


    /**
     * The gateway configuration argument is not used; the result depends only on this object's
     * fields, and each call returns a new extractor.
     */
    @Override
    public CredentialExtractor newExtractor(AirlockGatewayConfig wafConfig) {
        // Optional.ofNullable turns an unset pattern or replacement into an empty Optional, so the
        // extractor never receives null for these two values.
        return HeaderTicketExtractor.builder()
                .headerName(headerName)
                .urlEncodingScheme(urlEncodingScheme)
                .usernameKey(usernameKey)
                .rolesKey(rolesKey)
                .attributeNames(ImmutableList.copyOf(contextProperties))
                .decoder(decoder)
                .headerValueConversionPattern(Optional.ofNullable(headerValueConversionPattern))
                .headerValueConversionReplacement(Optional.ofNullable(headerValueConversionReplacement))
                .build();
    }


    @ConfigurationValidator
    static void validateHeaderValueTransformationPattern(
            PluginConfiguration configuration,
            ConfigurationEnvironment environment,
            ConfigurationContext context,
            Environment validationEnvironment
    ) throws ConfigurationException {
        // Passes both fields by name so that RegexValidator checks the pattern and the replacement
        // as one pair. Any ConfigurationException it throws is passed on to the caller.
        RegexValidator.validateRegexWithReplacement(configuration, environment, context,
                HEADER_VALUE_CONVERSION_PATTERN_FIELD,
                HEADER_VALUE_CONVERSION_REPLACEMENT_FIELD);
    }

}
