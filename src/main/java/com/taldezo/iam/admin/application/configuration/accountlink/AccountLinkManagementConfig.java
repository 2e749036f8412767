/*
 * Wraps the single required account link persister configuration for account link management. The
 * plugin is restricted to the OAuthAccountLinking module license.
 */
package com.taldezo.iam.admin.application.configuration.accountlink;

import com.taldezo.iam.common.application.configuration.accountlink.persistence.AccountLinkPersisterConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Configuration of the account link management of users.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthAccountLinking")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AccountLinkManagementConfig {

    /**
     * The only field, and the only one with a getter; there is no setter, so it is set through the
     * builder, the all-args constructor or the plugin framework.
     */
    @Getter
    @PluginProperty(optional = false,
            description = "Repository providing the account links of users.",
            displayName = "Account Link Persister")
    private AccountLinkPersisterConfig accountLinkPersister;

}
