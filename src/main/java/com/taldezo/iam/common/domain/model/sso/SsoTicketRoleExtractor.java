package com.taldezo.iam.common.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.application.configuration.sso.SsoTicketRoleExtractorConfig;
import com.taldezo.iam.core.misc.util.ticket.Ticket;

import java.util.Set;

/**
 * Extract the roles using the SSO ticket.
 */
@LogicForConfig(SsoTicketRoleExtractorConfig.class)
public interface SsoTicketRoleExtractor {
    /**
     * Extract the role using the SSO Ticket.
     *
     * @param ticket to be used by the extractor.
     * @return a set of roles extracted.
     */
    Set<Role> extract(Ticket ticket);
}
