/*
 * Configures a SAML 2.0 assertion attribute that carries the authentication instant. It holds the
 * attribute name and an optional date and time pattern, while the superclass keeps the name
 * format. A static validator checks the pattern when the configuration is validated.
 * getDateAndTimeFormat builds a GMT, US-locale FastDateFormat from the pattern on each call, and
 * returns empty when no pattern is set.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.application.configuration.validator.FastDateFormatPatternValidator;

import java.util.Locale;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.time.TimeZones;

@Plugin(displayName = "Authentication Instant SAML 2.0 Attribute",
        description = "A SAML 2.0 attribute containing the authentication instant.")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class AuthenticationInstantAttributeConfig extends SamlIdpAttributeConfigWithNameFormat implements SamlFlowIdpAttributeConfig {

    @StringProperty(displayName = "Attribute Name",
            description = "The name of the attribute to add to the assertion.",
            optional = false,
            exampleValues = "AuthInstant")
    private String samlAttributeName;

    /**
     * Kept as raw pattern text, and null when unset. The formatter is built from it on demand.
     */
    @StringProperty(optional = true,
            description = "<p>\n" +
                    "If this property is set, the SAML 2.0 attribute will contain the authentication instant formatted using the\n" +
                    "configured date and time format. The format is interpreted as specified in the <code>java.text.SimpleDateFormat</code>\n" +
                    "<a href=\"https://docs.oracle.com/en/java/javase/21/docs/api/java.base/java/text/SimpleDateFormat.html\" target=\"_blank\">documentation</a>.\n" +
                    "Note that the output time zone is fixed to GMT.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "If this property is not set, the attribute value will contain the authentication instant as a Unix timestamp\n" +
                    "(i.e. milliseconds since epoch).\n" +
                    "</p>",
            exampleValues = {"yyyy-MM-dd'T'HH:mm:ss'Z'",
                             "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                             "yyyy-MM-dd HH:mm:ss"})
    private String dateAndTimeFormat;

    /**
     * The validator receives this as the key of the pattern property, so it has to stay equal to
     * the field name.
     */
    private static final String DATE_AND_TIME_FORMAT_PROPERTY = "dateAndTimeFormat";

    /**
     * Only delegates to FastDateFormatPatternValidator with the pattern key. A bad pattern can
     * therefore be reported as a ConfigurationException while the configuration is checked, rather
     * than when the formatter is built.
     */
    @ConfigurationValidator
    public static void validateConfiguredTimezoneAndDateFormat(PluginConfiguration config,
                                                               ConfigurationEnvironment env,
                                                               ConfigurationContext context,
                                                               Environment validationEnvironment) throws ConfigurationException {
        FastDateFormatPatternValidator.validateFastDateFormatPattern(config, DATE_AND_TIME_FORMAT_PROPERTY, env, context);
    }

    @Builder
    public AuthenticationInstantAttributeConfig(final String samlAttributeName, String nameFormat, final String dateAndTimeFormat) {
        super(nameFormat);
        this.samlAttributeName = samlAttributeName;
        this.dateAndTimeFormat = dateAndTimeFormat;
    }

    /**
     * Maps a set pattern through the private helper and leaves an unset one empty. With yyyy-MM-dd
     * HH:mm:ss, for example, the instant is written in GMT whatever the server's own zone is.
     */
    public Optional<FastDateFormat> getDateAndTimeFormat() {
        return Optional.ofNullable(dateAndTimeFormat)
                .map(AuthenticationInstantAttributeConfig::getDateAndTimeFormat);
    }

    /**
     * FastDateFormat.getInstance caches instances per pattern, zone and locale and returns
     * thread-safe formatters. An invalid pattern makes it throw IllegalArgumentException.
     */
    private static FastDateFormat getDateAndTimeFormat(final String pattern) {
        return FastDateFormat.getInstance(pattern, TimeZones.GMT, Locale.US);
    }

    @Override
    public String getSamlAttributeName() {
        return samlAttributeName;
    }

}
