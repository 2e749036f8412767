/*
 * Selects one context data item of the provider account as the username of the registered IAM
 * user. It is one of the username provider configs that AccountRegistrationConfig accepts in its
 * usernameProvider field. AccountRegistrationConfig calls its logic() each time it builds a user
 * factory.
 */
package com.taldezo.iam.oauth2.application.configuration.accountregistration;

import com.taldezo.iam.login.api.application.configuration.oauth2.accountregistration.AccountRegistrationUsernameProviderConfig;
import com.taldezo.iam.login.api.domain.model.oauth2.accountregistration.AccountRegistrationUsernameProvider;
import com.taldezo.iam.oauth2.domain.model.accountregistration.ContextDataUsernameProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Configuration for using a configurable context data value as username.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Context Data Username", description = "Uses a context data value as username.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthSocialRegistration")
public final class ContextDataUsernameConfig implements AccountRegistrationUsernameProviderConfig {

    /**
     * Holds one context data key name, which is handed unchanged to the provider. Because it is
     * required, a configured instance always names a key.
     */
    @StringProperty(
            description = "Context Data to use as username. The value of this context data must be present, "
                    + "else the user creation will fail. "
                    + "<p>To be able obtain the context data value, it is required to add an "
                    + "'OAuth 2.0 Remote Context Data Resource' with a 'Local Context Data Key' equal to this "
                    + "value to the resource mappings.</p>",
            optional = false,
            exampleValues = "email, mtan_number")
    private String contextData;

    @Override
    public AccountRegistrationUsernameProvider logic() {
        // Returns a new ContextDataUsernameProvider on each call that carries only the key name;
        // no context data value is read at this point.
        return new ContextDataUsernameProvider(contextData);
    }

}
