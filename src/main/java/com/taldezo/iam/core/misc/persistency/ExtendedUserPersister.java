package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.NotImplementedException;

/**
 * Adds write operations to UserPersister, and the same one-thread-per-instance rule applies.
 * deleteUser only sets a deleted flag and may have no effect. undeleteUser returns false instead
 * of throwing when the user is absent or not marked deleted. insertUser needs at least a uid and
 * fails with NotUniqueException when that uid exists. changeUsername renames the login name, not
 * the real name, and may throw NotImplementedException where renaming is not supported.
 */
public interface ExtendedUserPersister extends UserPersister {

    /**
     * Sets the persistent deleted flag of the user. May have no effect in some setups.
     *
     * @param uid
     *            the user id.
     * @throws NotFoundException
     *             the user was not found in the user base.
     * @throws NotUniqueException
     *             more than one user was found for the given uid.
     * @throws PersisterException
     *             thrown in case of any unexpected error during writing to the user base.
     */
    void deleteUser(String uid) throws NotFoundException, NotUniqueException, PersisterException;

    /**
     * Resets the persistent deleted flag of the user. May have no effect in some setups.
     *
     * @param uid
     *            the user id.
     * @return <tt>true</tt> if the user was found as deleted and could be undeleted, <tt>false</tt> otherwise.
     * @throws NotUniqueException
     *             more than one user with the user id was found.
     * @throws PersisterException
     *             thrown in case of any unexpected error during writing to the user base.
     */
    boolean undeleteUser(String uid) throws NotUniqueException, PersisterException;

    /**
     * Creates a new user in the database. At least the uid must be set an no user with that uid exists yet.
     *
     * @param user
     *            the user to create.
     * @throws NotUniqueException
     *             a user that is already persisted matched the uid.
     * @throws PersisterException
     *             in general case of any unexpected error.
     */
    void insertUser(PersistentUser user) throws NotUniqueException, PersisterException;

    /**
     * Adapts the user name <b>(the one used for login)</b>, in case it has changed. Do not confuse it with the real name.
     *
     * @param oldName
     *            the old user name.
     * @param newName
     *            the new user name.
     * @throws NotFoundException
     *             thrown, if no user with object id corresponding to oldName exists
     * @throws NotUniqueException
     *             thrown, if more than one user with object id = oldName exists
     * @throws PersisterException
     *             general error type thrown if operations on data access layer fail.
     * @throws NotImplementedException
     *             thrown if a new name may not be set
     */
    void changeUsername(String oldName, String newName) throws NotFoundException, NotUniqueException, PersisterException,
            NotImplementedException;
}
