package com.taldezo.iam.authentication.application.configuration.valueprovider;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * There are no properties. The logic, SsoTicketContextDataProvider, reads the context data that
 * the SSO ticket of the current flow carried; without an SSO ticket the map is empty.
 */
@Plugin(
        displayName = "SSO Ticket Context Data Provider",
        description = "<p>Provides the context data that has been extracted from an SSO ticket as key-value pairs.</p>"
                + "<p>If the current flow holds no SSO ticket, the map is empty.</p>")
@PluginLicenseRestriction(moduleAffiliation = "SSOTickets")
@Builder
@NoArgsConstructor
public final class SsoTicketContextDataProviderConfig implements ValueMapProviderConfig {
}
