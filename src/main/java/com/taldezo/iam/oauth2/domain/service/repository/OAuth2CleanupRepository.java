/*
 * Defines the storage operations behind expired-data cleanup. Tokens, pushed authorization
 * requests and accepted client assertions each have a count query and a batch removal that take a
 * cutoff instant. Orphaned sessions are removed through a provider that hands out batches of keys.
 * RemovalResult reports how many rows one batch deleted and whether more remain, so callers can
 * repeat until none remain.
 */
package com.taldezo.iam.oauth2.domain.service.repository;

import java.time.Instant;
import java.util.List;

/**
 * Repository to clean up expired OAuth2 grants and tokens.
 */
public interface OAuth2CleanupRepository {

    RemovalResult removeExpiredTokensBatch(int batchSize, Instant deleteThreshold);

    TokensToCleanupCounts getNumberOfTokensToDelete(Instant deleteThreshold);

    RemovalResult removeExpiredPushedAuthorizationRequestsBatch(int batchSize, Instant deleteThreshold);

    int getNumberOfPushedAuthorizationRequestsToDelete(Instant deleteThreshold);

    RemovalResult removeExpiredAcceptedClientAssertionsBatch(int batchSize, Instant deleteThreshold);

    int getNumberOfAcceptedClientAssertionsToDelete(Instant deleteThreshold);

    RemovalResult removeOrphanedSessionsBatch(OrphanedSessionsProvider sessionsProvider);

    /**
     * @return the internal DB PKs of the orphaned sessions, i.e. sessions that are not associated to any token.
     */
    Long[] getOrphanSessionPks();

    interface OrphanedSessionsProvider {
        List<Long> getNextOrphanedSessionPksBatch();
        int getTotalNumberOfSessionsToDelete();
        boolean hasMoreSessions();
    }

    record RemovalResult(int deletedEntries, boolean hasMoreEntriesToDelete) {}

    record TokensToCleanupCounts(
        int genericTokens,
        int authorizationCodes,
        int accessTokens,
        int refreshTokens,
        int idTokens) {

        public static TokensToCleanupCounts genericTokens(int count) {
            return new TokensToCleanupCounts(count, 0, 0, 0, 0);
        }

        /**
         * Sums the five per-type counts; genericTokens(7) gives a total of 7.
         */
        public int totalCount() {
            return genericTokens + authorizationCodes + accessTokens + refreshTokens + idTokens;
        }
    }

}
