/*
 * Declares the plugin settings for the contacts metadata attribute: one pattern for the contact
 * values and a mandatory flag, with Lombok getters, constructors and builder. The pattern and flag
 * come from the annotated properties; Lombok ignores their defaultValue entries.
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

@Plugin(displayName = "Contacts Processor", description = ContactsProcessorConfig.DESCRIPTION)
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ContactsProcessorConfig implements OAuth2ClientMetadataProcessorConfig {
    protected static final String DESCRIPTION = "Processes the \"contacts\" metadata attribute." +
            " The values are taken from the request as long as they match the configured regular expression" +
            " and don't exceed the length limits imposed by the database.";

    /**
     * Same class as the client-name default plus '@', with the hyphen last so it stays literal;
     * one pattern applies to every contact value.
     */
    @RegexProperty(description = "Regex limiting the contacts values provided by the client. Typically email addresses.",
            defaultValue = "[a-zA-Z0-9 _.@-]+",
            optional = true
    )
    private Pattern allowedContacts;

    /**
     * Declared default is "true", but a no-args or builder instance holds the primitive's false
     * unless mandatory is set explicitly, so code building this object must pass true to get the
     * declared behaviour.
     */
    @BooleanProperty(description = "If the attribute is mandatory " +
            "a <em>valid</em> value is required, or else an error is returned. " +
            "If it is not mandatory, invalid values are silently ignored.",
            defaultValue = "true",
            optional = true)
    private boolean mandatory;
}
