package com.taldezo.iam.common.domain.model.sso;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.misc.util.ticket.Ticket;

import java.util.Set;

/**
 * Use this extractor to return always the set of roles used when configuring the extractor plugin.
 */
public class StaticSsoTicketRoleExtractorImpl implements SsoTicketRoleExtractor {

    private final Set<Role> staticRoles;

    public StaticSsoTicketRoleExtractorImpl(Set<Role> aStaticRoles) {
        staticRoles = aStaticRoles;
    }

    @Override
    public Set<Role> extract(Ticket ticket) {
        // The ticket is ignored. Every call returns the same set that was given to the
        // constructor, not a copy.
        return staticRoles;
    }
}
