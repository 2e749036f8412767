package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * This interface denotes the interface from the runtime's view to persistency access. Only method targeting
 * data access and persistency are of interest here, no transactional aspects algorithmic aspects.
 * <p/>
 * No persister instance is thread safe by contract, they need to be used exclusively by one thread.
 *
 */
public interface UserPersister extends UserIterator {

    /**
     * Declared on the interface, so every implementing class and every caller shares this exact
     * text, and changing it changes it for all of them at once. Persister instances are for one
     * thread only, and makeUserPersistent must not be given a user whose object id was changed.
     */
    String HOOK_SETTINGS = "Event Listener Settings";

    /**
     * Obtains a persistent user object for a given id.
     *
     * @param uid the object id.
     * @return the user object
     * @throws NotUniqueException
     *             more than one entry matched this user. Has to be resolved by the administrator.
     */
    PersistentUser getPersistentUserByName(String uid) throws NotUniqueException, NotFoundException, PersisterException;

    /**
     * Adapts the persistent user in the database. If no such user exists with this uid a
     * {@link NotFoundException} is thrown. Whether the changes are visible and even stored persistently are dependent
     * on the implementation.
     *
     * @param user the persistent user object to store. BEWARE: object id must not change!
     * @throws NotFoundException   if the persistent user to adapt is not found
     * @throws NotUniqueException  from the persister, relevant for some implementations
     * @throws PersisterException  if some unhandled error occurred in the scope of persistency access
     */
    void makeUserPersistent(PersistentUser user) throws NotFoundException, NotUniqueException, PersisterException;

}
