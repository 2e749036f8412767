/*
 * Holds one configured response header for a one-shot response: a required header name and a
 * required provider that yields the header's value. Lombok generates the getters, the builder and
 * both constructors, and the plugin annotations expose the two fields as configuration properties;
 * the class holds data only and applies no logic.
 */
package com.taldezo.iam.authentication.application.configuration.targetapp;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Defines a header (name and value) to be added to a one-shot response.")
@PluginLicenseRestriction(moduleAffiliation = "OneShotAuthentication")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OneShotResponseHeaderConfig {

    /**
     * Required; no format check is applied to the name in this class, and the examples show both a
     * standard header and a custom one.
     */
    @StringProperty(description = "Name of the header to be added.",
                    exampleValues = {"Location", "X-MyInfo"},
                    optional = false)
    private String name;

    /**
     * The value comes from a provider config rather than a literal string; the skip-on-blank rule
     * in the description is not applied in this class.
     */
    @PluginProperty(description = "Provider for a string to be used as the header value. "
                                  + "If the provided value is null or blank, the header is not added to the response.",
                    optional = false)
    private StringValueProviderConfig value;

}
