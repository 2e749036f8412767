package com.taldezo.iam.core.misc.util.ticket;

import jakarta.annotation.Nullable;

/**
 * Interface for a ticket decoding implementation.
 */
public interface TicketDecoder {

    /**
     * Decodes a {@link Ticket} from a given encoded String.
     *
     * @param encoded  the encoded {@link Ticket}
     * @param urlEncodingScheme URL encoding scheme of the ticket - may be null
     * @return the decoded {@link Ticket}
     * @throws TicketEncodingException in case of any decoding error carrying a proper error message
     */
    Ticket decode(String encoded, @Nullable String urlEncodingScheme) throws TicketEncodingException;

}
