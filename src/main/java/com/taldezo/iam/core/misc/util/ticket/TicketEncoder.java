package com.taldezo.iam.core.misc.util.ticket;

import jakarta.annotation.Nullable;

/**
 * Interface for a ticket encoding implementation.
 */
public interface TicketEncoder {

    /**
     * Encodes a {@link Ticket} to a String.
     *
     * @param ticket   the {@link Ticket} to be encoded
     * @param urlEncodingScheme URL encoding scheme of the ticket - may be null
     * @return String
     * @throws TicketEncodingException in case of any encoding error carrying a proper error message
     */
    String encode(Ticket ticket, @Nullable String urlEncodingScheme) throws TicketEncodingException;
}
