/*
 * Configures a flow selection condition, tied by its license restriction to a named module, that
 * checks the request for an SSO ticket using a list of extractors. The extractor list is the only
 * state, and the getter is declared on that field alone rather than on the class.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.common.application.configuration.credential.SsoTicketExtractorConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(description = "Flow selection condition that selects the subflow depending on whether the current request has "
        + "an SSO ticket that can be extracted by one of the configured extractors.",
        displayName = "Request Has SSO Ticket")
@PluginLicenseRestriction(moduleAffiliation = "SSOTickets")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SsoTicketConditionConfig implements FlowConditionConfig {
    /**
     * Required with at least one entry; since the description requires extraction to succeed for
     * at least one extractor, an empty list could never fulfill the condition.
     */
    @Getter
    @PluginListProperty(description =
            "List of ticket extractors that can extract an SSO ticket from the request. "
                    + "If extraction succeeds for at least one extractor, the condition is fulfilled.",
            optional = false, minElements = 1)
    private List<SsoTicketExtractorConfig> ticketExtractors;
}
