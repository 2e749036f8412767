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
public interface TokenListPersister {

    /**
     * Throws NotUniqueException when more than one entry matches the uid. Instances are for one
     * thread only.
     */
    TokenUserStructure getTokenUserStructure(String uid) throws NotFoundException, NotUniqueException,
            PersisterException;

    /**
     * No uid parameter; the structure names its own user through getUid.
     */
    void makeTokenUserStructurePersistent(TokenUserStructure user) throws NotFoundException, NotUniqueException,
            PersisterException;
}
