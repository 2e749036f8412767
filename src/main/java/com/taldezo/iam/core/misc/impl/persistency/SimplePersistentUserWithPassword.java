/*
 * Adds password state on top of the basic user: a hash, a forced-change flag, a dated change
 * deadline, the time of the latest change, and a failed-reset counter. setPassword derives the new
 * hash from the supplied PasswordHash and hands over the current hash when that function also
 * keeps history. The flag and the deadline are written and read together as a
 * PasswordChangeEnforcement value, and the flag takes priority when reading.
 */
package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.core.domain.model.user.password.PasswordChangeEnforcement;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHashWithHistory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.Date;

/**
 * Simple Java Bean implementation of a persistent user with a password and very limited logic.<br>
 */
public class SimplePersistentUserWithPassword extends SimplePersistentUser implements PersistentUserWithPassword {

    /**
     * Null means the user has no password, which is what existsPasswordForUser checks. The getter
     * returns this array itself.
     */
    private byte[] passwordHash;
    private boolean changePasswordAtNextLogin;

    private Date latestPasswordChangeTimestamp; // timestamp of the latest password change

    // Set in case of time based enforcement. If reset, set to null.
    private Date nextEnforcedPasswordChangeTimestamp;
    private int failedPasswordResets;

    public SimplePersistentUserWithPassword(
            String name,
            @Nullable String[] roleNames,
            @Nullable byte[] passwordHash) {
        super(name, roleNames);
        // Cloned so that later changes to the caller's array do not alter the stored hash.
        this.passwordHash = (passwordHash == null ? null : passwordHash.clone());

        this.changePasswordAtNextLogin = false;
        this.latestPasswordChangeTimestamp = null;
        this.nextEnforcedPasswordChangeTimestamp = null;
    }

    @Override
    public byte[] getPasswordHash() {
        return this.passwordHash;
    }

    @Override
    public void setPassword(String password, PasswordHash hashFunction) {
        if (password == null) {
            throw new IllegalArgumentException("password null");
        }
        if (hashFunction == null) {
            throw new IllegalArgumentException("password hash function null");
        }
        // A history-aware hash function receives the current hash, which may be null, so it can
        // build the new value from it. Any other function simply replaces the old hash.
        if (hashFunction instanceof PasswordHashWithHistory) {
            passwordHash =
                    ((PasswordHashWithHistory) hashFunction).createPasswordHashWithHistoryUpdate(passwordHash, password);

        } else {
            passwordHash = hashFunction.getPasswordHash(password);
        }
    }

    @Override
    public void clearPasswordHash() {
        this.passwordHash = null;
    }

    @Override
    public boolean passwordChangeForced() {
        return this.changePasswordAtNextLogin;
    }

    @Override
    public void forcePasswordChange(boolean force) {
        // Sets only the flag; a stored deadline stays in place.
        this.changePasswordAtNextLogin = force;
    }

    @Override
    public String toString() {
        // Appends only the forced-change flag; the hash is not printed.
        return super.toString() + ", password-change-forced=" + changePasswordAtNextLogin;
    }

    @Override
    public Date getNextEnforcedChangeTimestamp() {
        return nextEnforcedPasswordChangeTimestamp;
    }

    @Override
    public boolean existsPasswordForUser() {
        return this.getPasswordHash() != null;
    }

    @Override
    public void forcePasswordChange(PasswordChangeEnforcement enforcement) {
        // Overwrites both fields, so an enforcement without a date also clears any earlier
        // deadline. The argument must be non-null.
        changePasswordAtNextLogin = enforcement.isChangeAtNextLogin();
        nextEnforcedPasswordChangeTimestamp = enforcement.getEnforcementDate();
    }

    @Override
    public PasswordChangeEnforcement getPasswordChangeEnforcement() {
        // The flag wins: when it is true the result is "at next login" even if a deadline is
        // stored. For example, with the flag false and a deadline set, the result is enforceAfter
        // of that deadline; with neither set, the result is null.
        if (changePasswordAtNextLogin) {
            return PasswordChangeEnforcement.enforceAtNextLogin();
        } else if (nextEnforcedPasswordChangeTimestamp != null) {
            return PasswordChangeEnforcement.enforceAfter(nextEnforcedPasswordChangeTimestamp);
        } else {
            return null;
        }
    }

    @Override
    public void resetPasswordChangeEnforcement() {
        // Clears both parts, so getPasswordChangeEnforcement returns null afterwards.
        changePasswordAtNextLogin = false;
        nextEnforcedPasswordChangeTimestamp = null;
    }

    @Override
    public void increaseFailedPasswordResets() {
        failedPasswordResets++;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setLatestPasswordChangeTimestamp(Date latestPasswordChangeTimestamp) {
        this.latestPasswordChangeTimestamp = latestPasswordChangeTimestamp;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public Date getLatestPasswordChangeTimestamp() {
        return latestPasswordChangeTimestamp;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setNextEnforcedPasswordChangeTimestamp(Date nextEnforcedPasswordChangeTimestamp) {
        this.nextEnforcedPasswordChangeTimestamp = nextEnforcedPasswordChangeTimestamp;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setFailedPasswordResets(int failedPasswordResets) {
        this.failedPasswordResets = failedPasswordResets;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public int getFailedPasswordResets() {
        return failedPasswordResets;
    }

}
