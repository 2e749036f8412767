/*
 * Declares the plugin settings for software_id and software_version: a separate pattern for each
 * attribute and one mandatory flag shared by both, with Lombok getters, constructors and builder.
 * Because the flag is shared, the two attributes are accepted or rejected together rather than one
 * by one.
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

@Plugin(displayName = "Software ID and Software Version Processor", description = SoftwareIdAndVersionProcessorConfig.DESCRIPTION)
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SoftwareIdAndVersionProcessorConfig implements OAuth2ClientMetadataProcessorConfig {
    protected static final String DESCRIPTION = "Processes the \"software_id\" and \"software_version\" metadata attributes." +
            " The values are taken from the request as long as they match the configured regular expression" +
            " and don't exceed the length limits imposed by the database.";

    /**
     * Checked only against software_id; the default admits ASCII letters, digits, underscore, dot
     * and hyphen, with no space, unlike the client-name default.
     */
    @RegexProperty(description = "Regex limiting the software_id provided by the client.",
            defaultValue = "[a-zA-Z0-9_.-]+",
            optional = true
    )
    private Pattern allowedIds;

    /**
     * Independent of allowedIds even though the defaults are equal, so the two can be tightened
     * separately; "1.2.3-beta" uses only characters of this default class.
     */
    @RegexProperty(description = "Regex limiting the software_version provided by the client.",
            defaultValue = "[a-zA-Z0-9_.-]+",
            optional = true
    )
    private Pattern allowedVersions;

    /**
     * One flag covers both attributes: per the description, when it is false a bad value in either
     * one drops both from the registered client. Declared default "true" differs from the
     * primitive's false in no-args and builder instances.
     */
    @BooleanProperty(description = "If mandatory, an error is returned in case either software_id or software_version is missing" +
            " or at least one doesn't match the respective configured pattern." +
            " Otherwise, both software_id and software_version are ignored and not set on the registered client.",

            defaultValue = "true",
            optional = true)
    private boolean mandatory;
}
