/*
 * Serves orphaned session primary keys in fixed-size batches from a single snapshot that is loaded
 * lazily. The first call to any public method fetches all keys from the repository. Later calls
 * reuse that list and advance index, so this instance does not see sessions orphaned after
 * loading.
 */
package com.taldezo.iam.oauth2.domain.service.repositor;

import com.taldezo.iam.oauth2.domain.service.repository.OAuth2CleanupRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BatchedOrphanedSessionsProvider implements OAuth2CleanupRepository.OrphanedSessionsProvider {

    private final OAuth2CleanupRepository cleanupRepository;
    private final int batchSize;
    private List<Long> sessionPks;
    private int index;

    @Override
    public List<Long> getNextOrphanedSessionPksBatch() {
        ensureEntriesLoaded();
        // Example: 250 keys with batchSize 100 give batches of 100, 100 and 50, then empty lists
        // once index reaches 250.
        List<Long> result = Collections.unmodifiableList(
                sessionPks.subList(index, Math.min(index + batchSize, sessionPks.size())));
        index += result.size();
        return result;
    }

    @Override
    public int getTotalNumberOfSessionsToDelete() {
        ensureEntriesLoaded();
        return sessionPks.size();
    }

    @Override
    public boolean hasMoreSessions() {
        ensureEntriesLoaded();
        return index < sessionPks.size();
    }

    private void ensureEntriesLoaded() {
        if (sessionPks == null) {
            sessionPks = Arrays.asList(cleanupRepository.getOrphanSessionPks());
        }
    }

}
