package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;

/**
 * This interface denotes the interface from the runtime's view to persistency access. Only method
 * targeting data access and persistency are of interest here, no transactional aspects algorithmic
 * aspects.
 * <p/>
 * No persister instance is thread safe by contract, they need to be used exclusively by one thread.
 *
 */
public interface CredentialPersister {

    /**
     * Obtains a credential that is stored on the persistence layer.
     *
     * @param uid the user id of the user that owns the credential
     * @return the requested CredentialBean object
     * @throws NotUniqueException Only throw if more than one credential owned by the same user is found, which is a severe
     *                          error condition.
     */
    CredentialBean getPersistentCredentialByUsername(String uid) throws NotUniqueException, NotFoundException,
            PersisterException;

    /**
     * There is no check whether a user with this uid exists. Only use if you know what you are doing.
     */
    void makeCredentialPersistent(String uid, CredentialBean bean) throws NotFoundException, NotUniqueException,
            PersisterException;
}
