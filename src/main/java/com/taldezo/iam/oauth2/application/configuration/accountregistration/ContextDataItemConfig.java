/*
 * Describes one context data item to copy from the provider account into the new IAM user, and
 * builds the matching extractor from it. AccountRegistrationConfig calls logic() once for each
 * configured item and keeps the results in the order the items were configured.
 */
package com.taldezo.iam.oauth2.application.configuration.accountregistration;

import com.taldezo.iam.oauth2.domain.model.accountregistration.AccountRegistrationContextDataExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Configures the context data extraction for an automatic user registration. The set of available context data
 * must be configured via the resource mapping.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Context Data Item", description = "Context data to include in the created IAM user.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthSocialRegistration")
public final class ContextDataItemConfig {

    /**
     * The name is passed unchanged to the extractor; nothing here trims or validates it.
     */
    @StringProperty(
            description = "The name of the context data item of the provider account."
                    + "<p>To be able obtain the context data value, it is required to add an "
                    + "'OAuth 2.0 Remote Context Data Resource' with a 'Local Context Data Key' equal to "
                    + "this value to the resource mappings.</p>",
            exampleValues = { "surname", "givenname", "email" },
            optional = false)
    private String contextDataItemName;

    /**
     * Because this is a primitive, an instance built without setting it reads false, which matches
     * the declared default of a mandatory item.
     */
    @BooleanProperty(
        description = "Defines whether the context data value has to be present or not. If a mandatory property is "
                      + "missing, the user will not be created.",
        optional = true,
        defaultValue = "false")
    private boolean optional;

    public AccountRegistrationContextDataExtractor logic() {
        // Both fields go to the extractor in constructor order, item name first and then the
        // optional flag, so a true flag marks the item as allowed to be missing.
        return new AccountRegistrationContextDataExtractor(contextDataItemName, optional);
    }

}
