/*
 * Connects tickets to the store of consumed ticket IDs: checking looks up the ticket's ID, and
 * accepting stores that ID with the ticket's expiry. The repository is fetched from its provider
 * again on every call instead of being held.
 */
package com.taldezo.iam.common.domain.service.sso;

import com.taldezo.iam.core.misc.util.ticket.Ticket;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class AcceptedSsoTicketServiceImpl implements AcceptedSsoTicketService {

   private final Provider<AcceptedSsoTicketRepository> repository;

   @Inject
   public AcceptedSsoTicketServiceImpl(Provider<AcceptedSsoTicketRepository> repository) {
      this.repository = repository;
   }

   @Override
   public boolean alreadyAccepted(Ticket ssoTicket) {
      return repository.get().containsAcceptedTicket(ssoTicket.getTicketId());
   }

   @Override
   public void accept(Ticket ssoTicket) {
      repository.get().storeAcceptedTicket(ssoTicket.getTicketId(), ssoTicket.getExpiry());
   }

}
