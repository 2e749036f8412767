/*
 * Configures a username provider that takes names from a UserIdentityGenerator rather than from
 * provider data. AccountRegistrationConfig uses it through its usernameProvider field and calls
 * logic() when it builds the factory.
 */
package com.taldezo.iam.oauth2.application.configuration.accountregistration;

import com.taldezo.iam.common.application.configuration.user.CustomizableIdentityGenerator;
import com.taldezo.iam.core.domain.model.user.UserIdentityGenerator;
import com.taldezo.iam.login.api.application.configuration.oauth2.accountregistration.AccountRegistrationUsernameProviderConfig;
import com.taldezo.iam.login.api.domain.model.oauth2.accountregistration.AccountRegistrationUsernameProvider;
import com.taldezo.iam.oauth2.domain.model.accountregistration.GeneratedUsernameProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Generated Username", description = "Generates a username based on the configured identity generator.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthSocialRegistration")
public final class GeneratedUsernameConfig implements AccountRegistrationUsernameProviderConfig {

    /**
     * The field is declared optional, with CustomizableIdentityGenerator named as the
     * implementation to use when none is configured.
     */
    @PluginProperty(
            description = "Rule to generate user names.",
            optional = true,
            defaultValue = CustomizableIdentityGenerator.class)
    private UserIdentityGenerator usernameGenerator;

    @Override
    public AccountRegistrationUsernameProvider logic() {
        // The configured generator object is handed to a new provider as is, so the provider
        // creates usernames from that same instance.
        return new GeneratedUsernameProvider(usernameGenerator);
    }

}
