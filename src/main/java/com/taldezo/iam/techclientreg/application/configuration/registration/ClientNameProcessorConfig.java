/*
 * Declares the plugin settings for the client_name metadata attribute: a compiled pattern of
 * allowed names and a mandatory flag. Lombok generates getters, both constructors and a builder,
 * so instances can be filled by the plugin framework or built in code. Lombok does not read the
 * annotations' defaultValue entries, so a no-args or builder instance starts with allowedValues
 * null and mandatory false.
 */
package com.taldezo.iam.techclientreg.application.configuration.registration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.techclientreg.api.application.configuration.oauth2.OAuth2ClientMetadataProcessorConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(displayName = "Client Name Processor", description = ClientNameProcessorConfig.DESCRIPTION)
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ClientNameProcessorConfig implements OAuth2ClientMetadataProcessorConfig {
    /**
     * Shown as the plugin's help text; the br tag means it is rendered as HTML, so markup here
     * must stay valid.
     */
    protected static final String DESCRIPTION = "Processes the \"client_name\" metadata attribute." +
            " The value is taken from the request as long as it matches the configured regular expression" +
            " and doesn't exceed the length limit imposed by the database." +
            "<br>If not configured, no \"client_name\" is stored," +
            " and the client is simply displayed as \"DCR OAuth 2.0 Client\".";

    /**
     * The default class admits ASCII letters, digits, space, underscore, dot and hyphen; the
     * hyphen sits last so it is a literal, not a range. For example "My App 1.0" uses only these
     * characters, while "App#1" has '#' outside the class.
     */
    @RegexProperty(description = "Regular expression limiting the client names requested by the client.",
            defaultValue = "[a-zA-Z0-9 _.-]+",
            optional = true,
            exampleValues = {"[\\p{IsLatin} \\p{Punct}]+", "[a-zA-Z0-9 _.-]+"})
    private Pattern allowedValues;

    /**
     * Declared default is "false", which also matches the primitive's value when the builder
     * leaves it unset.
     */
    @BooleanProperty(description = "If the attribute is mandatory " +
            "a <em>valid</em> value is required, or else an error is returned. " +
            "If it is not mandatory, invalid values are silently ignored.",
            defaultValue = "false",
            optional = true)
    private boolean mandatory;

}
