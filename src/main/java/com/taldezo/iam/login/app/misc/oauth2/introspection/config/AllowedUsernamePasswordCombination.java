/*
 * Describes one username and password pair that the plugin framework can configure as a list
 * entry. Both values are required, and the password property is flagged as sensitive.
 * BasicAuthTokenIntrospectionConfig reads the two getters to build its credential list.
 */
package com.taldezo.iam.login.app.misc.oauth2.introspection.config;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        description = "A combination of a username and password that shall be allowed for this endpoint.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AllowedUsernamePasswordCombination {

    @StringProperty(
            description = "The username.",
            optional = false
    )
    private String username;

    /**
     * The isSensitive flag marks this value for the plugin framework, which decides how it is
     * treated.
     */
    @StringProperty(
            description = "The user's password.",
            optional = false,
            isSensitive = true
    )
    private String password;
}
