package com.taldezo.iam.common.domain.service.sso;

import java.time.Instant;

/**
 * A repository for recently consumed SSO tickets.
 */
public interface AcceptedSsoTicketRepository {

   /**
    * Determines if an SSO ticket has already been consumed.
    *
    * @param ticketId The ticket ID to check.
    * @return True if the ticket ID was stored with {@link #storeAcceptedTicket(String, Instant)}.
    */
   boolean containsAcceptedTicket(String ticketId);

   /**
    * Stores the ID of a consumed SSO ticket as long as the ticket is valid (i.e. not expired).
    *
    * @param ticketId The ticket ID to store.
    * @param ticketExpiry The expiry timestamp of the ticket to store.
    */
   void storeAcceptedTicket(String ticketId, Instant ticketExpiry);

}
