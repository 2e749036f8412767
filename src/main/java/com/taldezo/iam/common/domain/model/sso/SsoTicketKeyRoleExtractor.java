/*
 * Maps the values stored under a fixed list of ticket keys to roles. Keys absent from the ticket
 * are skipped. Every value under each present key is parsed with Role.parseRole.
 */
package com.taldezo.iam.common.domain.model.sso;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.misc.util.ticket.Ticket;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class SsoTicketKeyRoleExtractor implements SsoTicketRoleExtractor {
    private final List<String> ticketKeys;

    private SsoTicketKeyRoleExtractor(List<String> ticketKeys) {
        this.ticketKeys = ticketKeys;
    }

    public static SsoTicketKeyRoleExtractor fromTicketKeys(List<String> ticketKeys) {
        return new SsoTicketKeyRoleExtractor(ticketKeys);
    }

    @Override
    public Set<Role> extract(Ticket ticket) {
        // Values from all keys merge into one unordered set. For example, keys ["groups","roles"]
        // holding ["admin"] and ["admin","user"] yield the roles parsed from admin and user, with
        // repeats collapsed by Role equality.
        return ticketKeys.stream()
                .map(ticket::getValueForName)
                .filter(Objects::nonNull)
                .flatMap(kmv -> Arrays.stream(kmv.getValues()))
                .map(Role::parseRole)
                .collect(Collectors.toSet());
    }
}
