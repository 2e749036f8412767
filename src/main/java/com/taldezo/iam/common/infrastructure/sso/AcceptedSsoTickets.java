/*
 * Keeps one tenant's accepted SSO ticket IDs with their expiry in epoch milliseconds, capped at
 * 100,000 entries in insertion order. Each method is synchronized on the instance because the
 * LinkedHashMap underneath is not thread-safe. Expired IDs still count as contained until cleanup
 * is called from outside.
 */
package com.taldezo.iam.common.infrastructure.sso;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Internal class, do not use!
 */
class AcceptedSsoTickets {
    private static final ELogger LOG = ELoggerFactory.getLogger(AcceptedSsoTickets.class);
    /**
     * When a put raises the size to 100,001, the oldest inserted ticket is evicted even if it has
     * not yet expired.
     */
    private static final int MAX_REMEMBERED_TICKETS = 100_000;

    private final Map<String, Long> tickets = createLimitedSizeMap(); // ticketId -> expirationDate

    synchronized boolean containsAcceptedTicket(final String ssoTicketId) {
        return tickets.containsKey(ssoTicketId);
    }

    synchronized void storeAcceptedTicket(final String ssoTicketId, final Instant expirationDate) {
        // Storing an existing ID again overwrites its expiry but keeps its first insertion
        // position, so it stays early in line for eviction.
        tickets.put(ssoTicketId, expirationDate.toEpochMilli());
    }

    /**
     * Removes all accepted SSO tickets, which are already expired.
     */
    synchronized void cleanup() {
        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        Set<String> toBeRemoved = new HashSet<>();
        // compare timestamps as millisecond values
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : tickets.entrySet()) {
            long expDate = entry.getValue();
            // A ticket whose expiry equals the current millisecond counts as expired.
            if (expDate <= now) {
                toBeRemoved.add(entry.getKey());
            }
        }
        for (String t : toBeRemoved) {
            tickets.remove(t);
        }
        if (!toBeRemoved.isEmpty()) {
            LOG.debug(String.format(
                    "Removed %s expired SSO tickets from accepted SSO tickets in memory repository",
                    toBeRemoved.size()));
        }
    }

    private static Map<String, Long> createLimitedSizeMap() {
        // 1013 is only the initial capacity; the size bound comes from removeEldestEntry.
        return new LinkedHashMap<>(1013) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Long> e) {
                return size() > MAX_REMEMBERED_TICKETS;
            }
        };
    }
}
