/*
 * Extracts roles from an SSO ticket by delegating to SsoTicketKeyRoleExtractor with the ticket
 * keys from configuration. The configuration is read through its provider on each call.
 */
package com.taldezo.iam.common.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.application.configuration.sso.DefaultSsoTicketRoleExtractorConfig;
import com.taldezo.iam.core.misc.util.ticket.Ticket;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Set;

@LogicForConfig(DefaultSsoTicketRoleExtractorConfig.class)
public class DefaultSsoTicketRoleExtractorImpl implements SsoTicketRoleExtractor {

    private final Provider<DefaultSsoTicketRoleExtractorConfig> config;

    @Inject
    public DefaultSsoTicketRoleExtractorImpl(Provider<DefaultSsoTicketRoleExtractorConfig> config) {
        this.config = config;
    }

    @Override
    public Set<Role> extract(Ticket ticket) {
        // A new key extractor is built on every call, so the current list of configured keys is
        // always the one applied.
        return SsoTicketKeyRoleExtractor.fromTicketKeys(config.get().getTicketKeys()).extract(ticket);
    }
}
