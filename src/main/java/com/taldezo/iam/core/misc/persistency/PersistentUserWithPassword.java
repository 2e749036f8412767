package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.user.password.PasswordChangeEnforcement;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import jakarta.annotation.Nullable;

import java.util.Date;

/**
 * @see com.taldezo.iam.common.api.domain.model.user.PersistentUser
 */
public interface PersistentUserWithPassword extends PersistentUser {

    /**
     * Reads the flag written by forcePasswordChange(boolean). The enforcement variant limits the
     * change to certain machines and is read back through getPasswordChangeEnforcement, which
     * returns null when none is set. resetPasswordChangeEnforcement removes the enforcement. Only
     * a hash is stored: setPassword hashes the plain text with the given PasswordHash, and
     * getPasswordHash returns null when no hash could be read. getLatestPasswordChangeTimestamp is
     * null when the change was enforced at user creation. The failed reset counter can be set,
     * read, or raised by one.
     */
    boolean passwordChangeForced();

    /**
     * Saves whether this user's password must be changed upon next use.
     */
    void forcePasswordChange(boolean forcePasswordChange);

    /**
     * Saves, whether this user's password must be changed upon next use.
     * Limits the password change enforcement to certain machines.
     */
    void forcePasswordChange(PasswordChangeEnforcement passwordChangeEnforcement);

    /**
     * @return The password change enforcement, or <code>null</code> if none is set.
     */
    @Nullable
    PasswordChangeEnforcement getPasswordChangeEnforcement();

    /**
     * Removes a password change enforcement.
     */
    void resetPasswordChangeEnforcement();

    /**
     * Returns the hashed password.
     *
     * @return The password in hashed form, or null if no password could be read
     */
    @Nullable
    byte[] getPasswordHash();

    /**
     * @param password     The real password, will not be saved but instead its hash
     * @param passwordHash The passwordHash that transforms the plain-text password to its hash string
     */
    void setPassword(String password, PasswordHash passwordHash);

    /**
     * Clears the password hash from the user record. Only to be used in special circumstances.
     */
    void clearPasswordHash();

    /**
     * @return Timestamp of the latest password change or password change enforcement.
     *      null if the password change was enforced at the users creation.
     */
    @Nullable
    Date getLatestPasswordChangeTimestamp();

    /**
     * Sets a date, on which the latest password change or password change enforcement for this user occured.
     *
     * @param latestPasswordChangeTimestamp The time when the password was last changed, or to be changed immediately after being changed
     */
    void setLatestPasswordChangeTimestamp(Date latestPasswordChangeTimestamp);

    /**
     * @return Timestamp of the next enforced password change, or null if none is set.
     */
    @Nullable
    Date getNextEnforcedChangeTimestamp();

    /**
     * Sets a date, on which the next password change for the user is enforced if requested.
     *
     * @param enforcedPasswordChangeDate
     *         The date of the next required password change. There is no further change phase after it
     *         (so by requesting it, the password change will <b>always</b> be prompted)
     */
    void setNextEnforcedPasswordChangeTimestamp(Date enforcedPasswordChangeDate);

    /**
     * @return <code>true</code> if a password is present and <code>false</code> otherwise.
     */
    boolean existsPasswordForUser();

    /**
     * Sets the failed password reset counter.
     */
    void setFailedPasswordResets(int failedPasswordResets);

    /**
     * @return The time how many unauthorized password reset calls have occurred.
     */
    int getFailedPasswordResets();

    /**
     * Increases the failed password reset counter.
     */
    void increaseFailedPasswordResets();
}
