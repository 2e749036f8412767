package com.taldezo.iam.common.domain.service.accountlink.persistence;

import com.taldezo.iam.common.domain.model.accountlink.AccountLinkDataToPersist;
import com.taldezo.iam.common.domain.model.accountlink.AccountLinkId;
import com.taldezo.iam.common.domain.model.accountlink.AccountSub;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkUsernameChangeData;
import com.taldezo.iam.common.domain.model.provider.ProviderId;

import java.util.Collection;
import java.util.Optional;

/**
 * Persistence layer for {@link com.taldezo.iam.common.api.domain.model.accountlink.AccountLink}.
 * This is <b>not</b> persistent storage - rather an abstraction from it.
 * Implementation of this interface should not be considered permanent and the access to underlying persistent
 * storage should be done in one go within the same transaction.
 */
public interface AccountLinkPersister {
    /**
     * Like {@link #persist}, but directly loads and returns the persisted object.
     */
    AccountLinkData persistAndLoad(AccountLinkDataToPersist toPersist);

    /**
     * Persists an {@link com.taldezo.iam.common.api.domain.model.accountlink.AccountLink}.
     * Should be no-op, if already present.
     * @see #persistAndLoad(AccountLinkDataToPersist)
     */
    void persist(AccountLinkDataToPersist toPersist);

    /**
     * Find all persisted account-sub entries for a specific username.
     */
    Collection<AccountLinkData> findByUser(String username);

    /**
     * Find a persisted account-sub entry for a specific authentication source and subject.
     */
    Optional<AccountLinkData> findUnique(ProviderId source, AccountSub sub);

    /**
     * Deletes all account-sub entries for a specific username.
     * @return number of deleted records
     */
    int deleteByUser(String username);

    /**
     * Deletes a single account-sub entry with given id.
     * @return number of deleted records (0 or 1)
     */
    int delete(AccountLinkId id);

    /**
     * Updates username for given ID.
     * @return number of updated records (0 or 1)
     */
    int updateUsername(AccountLinkUsernameChangeData data);

    /**
     * Returns whether there is an account-sub entry for a specific username and a specific authentication source.
     */
    boolean hasLinkForProvider(String username, ProviderId source);
}
