package com.taldezo.iam.common.domain.service.sso;

import com.taldezo.iam.core.misc.util.ticket.Ticket;

/**
 * A service to cache the IDs of recently consumed SSO tickets.
 */
public interface AcceptedSsoTicketService {

   /**
    * Determines if an SSO ticket has already been consumed.
    *
    * @param ssoTicket The ticket to check.
    * @return True if the ticket ID was stored with {@link #accept(Ticket)}.
    */
   boolean alreadyAccepted(Ticket ssoTicket);

   /**
    * Stores the ID of a consumed SSO ticket so that {@link #alreadyAccepted(Ticket)} returns true for that ticket (or any other ticket with the same
    * ID).
    *
    * @param ssoTicket The consumed ticket.
    */
   void accept(Ticket ssoTicket);

}
