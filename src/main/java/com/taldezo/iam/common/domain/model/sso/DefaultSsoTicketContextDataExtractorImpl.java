/*
 * Builds context data entries from an SSO ticket as directed by configuration. For each configured
 * KeyEntry, it looks up the ticket value under that entry's ticket key and skips keys the ticket
 * lacks. It stores either the first value only or all values, under the configured context data
 * key, or under the ticket key when none is set. The entries are gathered in configuration order.
 * The configuration is read through its provider on every extract call, not captured at
 * construction.
 */
package com.taldezo.iam.common.domain.model.sso;

import static com.taldezo.iam.common.domain.service.sso.ContextDataEntry.contextData;
import static java.util.Arrays.asList;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toCollection;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.sso.DefaultSsoTicketContextDataExtractorConfig;
import com.taldezo.iam.common.domain.service.sso.ContextDataEntry;
import com.taldezo.iam.core.misc.sso.KeyEntry;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

@LogicForConfig(DefaultSsoTicketContextDataExtractorConfig.class)
public final class DefaultSsoTicketContextDataExtractorImpl implements SsoTicketContextDataExtractor {

    private final Provider<DefaultSsoTicketContextDataExtractorConfig> config;

    @Inject
    public DefaultSsoTicketContextDataExtractorImpl(
            Provider<DefaultSsoTicketContextDataExtractorConfig> config) {
        this.config = config;
    }

    @Override
    public Set<ContextDataEntry> extract(Ticket ticket) {
        return extractContextDataFromTicket(ticket);
    }

    private Set<ContextDataEntry> extractContextDataFromTicket(final Ticket ticket) {
        // A LinkedHashSet keeps entries in the order of the configured keys and collapses entries
        // that are equal as ContextDataEntry objects.
        return config.get().getTicketKeys().stream()
                .map(keyEntry -> extractContextData(ticket, keyEntry))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(toCollection(LinkedHashSet::new));
    }

    private Optional<ContextDataEntry> extractContextData(final Ticket ticket, final KeyEntry keyEntry) {
        KeyMultiValue kmv = ticket.getValueForName(keyEntry.getTicketKey());
        // A key missing from the ticket yields no entry at all, rather than an entry with an empty
        // value.
        if (kmv == null) {
            return Optional.empty();
        }

        // In first-value mode, values ["a","b"] produce an entry holding only "a". A null first
        // value produces no entry.
        if (keyEntry.getStoreFirstValueOnly()) {
            return Optional.ofNullable(kmv.getFirstValue())
                    .map(value -> contextData(contextDataKey(keyEntry), value));
        }

        // In all-values mode, an entry is always produced once the key exists. A null value array
        // becomes an empty list, so the key maps to [].
        String[] values = kmv.getValues();
        return Optional.of(contextData(contextDataKey(keyEntry),
                values == null ? Collections.emptyList() : asList(values)));
    }

    // falls back to the ticket key if no explicit context data key is configured
    private static String contextDataKey(final KeyEntry keyEntry) {
        return ofNullable(keyEntry.getContextDataKey()).orElseGet(keyEntry::getTicketKey);
    }
}
