package com.taldezo.iam.common.domain.service.sso;

import java.time.Instant;

/**
 * An {@link AcceptedSsoTicketRepository} whose expired tickets can be counted and removed in batches.
 */
public interface PersistentAcceptedSsoTicketRepository extends AcceptedSsoTicketRepository {

   /**
    * These overrides keep the base contract unchanged. Expired entries may stay in storage until
    * removed by the batch methods below.
    */
   @Override
   boolean containsAcceptedTicket(String ticketId);

   @Override
   void storeAcceptedTicket(String ticketId, Instant ticketExpiry);

   /**
    * Counts the expired SSO tickets in the storage.
    *
    * @return The number of expired tickets.
    */
   int countExpiredSsoTickets();

   /**
    * Removes a number of expired tickets from the storage.
    *
    * @param batchSize The maximum number of tickets to delete.
    * @return The actual number of deleted tickets, which can be lower than the batch size if less than batch size tokens were expired.
    */
   int removeExpiredSsoTicketsBatch(int batchSize);

}
