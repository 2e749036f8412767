/*
 * Holds the configuration for an SSO ticket tag extractor: a list of ticket keys to read, and a
 * map from the values found under those keys to tags. According to its plugin description, the
 * tags it yields are granted in addition to the step's 'Tags On Success'. The plugin is
 * license-restricted to the SSOTickets module. Lombok generates getters, a builder, a no-argument
 * constructor and an all-fields constructor.
 */
package com.taldezo.iam.authentication.application.configuration.sso;

import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
        typeShortName = "SsoTicketTagExtractor",
        displayName = "SSO Ticket Tag Extractor",
        description = "Extracts values from a ticket for the configured keys and transforms them into tags using the " +
                "configured mapping. The tags of all configured extractors are granted <em>in addition</em> to the " +
                "tags configured under 'Tags On Success'."
)
@PluginLicenseRestriction(moduleAffiliation = "SSOTickets")
public class DefaultSsoTicketTagExtractorConfig implements SsoTicketTagExtractorConfig {

    /**
     * The keys are only names to look up, and the description says a key missing from the ticket
     * is ignored rather than treated as an error.
     */
    @StringListProperty(
            optional = false,
            exampleElements = {"roles", "permissions"},
            description = "List of ticket keys, whose values should be transformed into tags. Non-existing ticket " +
                    "keys are ignored."
    )
    private List<String> ticketKeys;

    /**
     * The map is keyed by ticket value, not by ticket key, and a value with no entry produces no
     * tag.
     */
    @PluginMapProperty(
            optional = false,
            description = "Mapping of ticket values to tags. If no mapping for a ticket value exists, it is ignored. " +
                    "If multiple tags with the same name but different timeouts are used, it is undefined which tag " +
                    "gets applied."
    )
    private Map<String, TagConfig> ticketValueToTag;

}
