/*
 * Rebuilds the user session attributes stored in a ticket. Each reader from
 * SessionAttributeReaderFactory is fed the raw key/value pairs stored at its own index, readers
 * that produce no attribute are dropped, and the rest are collected into UserSessionAttributes.
 */
package com.taldezo.iam.flow.shared.application.service.recovery;

import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.flow.shared.domain.model.session.UserSessionAttributeCollectors;
import com.taldezo.iam.flow.shared.domain.model.session.UserSessionAttributes;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class UserSessionAttributesFromTicket {

    private final Ticket ticket;

    static UserSessionAttributes userSessionAttributes(Ticket ticket) {
        return new UserSessionAttributesFromTicket(ticket).attributes();
    }

    private UserSessionAttributesFromTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    private UserSessionAttributes attributes() {

        return SessionAttributeReaderFactory.sessionAttributeReaderFactory(ticket)
            .map(reader -> reader.attribute(extractValues(reader.index())))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(UserSessionAttributeCollectors.toUserSessionAttributes());
    }

    private Map<String, String> extractValues(int currentIndex) {

        // Collectors.toMap throws IllegalStateException when two raw items at one index share a
        // key, and NullPointerException when a value is null.
        return RawSessionAttributeFactory.rawSessionAttributes(ticket, currentIndex)
            .collect(Collectors.toMap(RawSessionAttributeItem::key, RawSessionAttributeItem::value));
    }
}
