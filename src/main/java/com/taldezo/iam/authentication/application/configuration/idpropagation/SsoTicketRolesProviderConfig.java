/*
 * Role provider plugin configuration that, per its description, supplies the roles extracted from
 * an SSO ticket; it declares no properties.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;

@Plugin(
        displayName = SsoTicketRolesProviderConfig.TICKET_ROLES_PROVIDER,
        description = "Provides all roles that have been extracted from an SSO ticket.")
@PluginLicenseRestriction(moduleAffiliation = "SSOTickets")
@Builder
public final class SsoTicketRolesProviderConfig implements RoleProviderConfig {
    public static final String TICKET_ROLES_PROVIDER = "SSO Ticket Roles Provider";

    /**
     * Kept explicitly because the class has no fields, so the Lombok builder also produces this
     * empty instance.
     */
    public SsoTicketRolesProviderConfig() {
    }
}
