/*
 * Contract for counting expired Remember-Me tokens and deleting them in batches of a given size.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.rememberme;

public interface RememberMeTokenCleanupRepository {

    int getExpiredTokensCount();

    int deleteExpiredTokens(int batchSize);
}
