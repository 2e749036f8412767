package com.taldezo.iam.core.misc.authen.result;

public class PasswordCheckResult {

    private final boolean passwordCorrect;
    private boolean passwordChangeEnforced;
    private boolean passwordExpired;

    public PasswordCheckResult(boolean passwordCorrect) {
        this.passwordCorrect = passwordCorrect;
        this.passwordChangeEnforced = false;
        this.passwordExpired = false;
    }

    /**
     * @return true if the password was correct
     */
    public boolean isPasswordCorrect() {
        return passwordCorrect;
    }

    /**
     * @return true if the password change is enforced by the authentication system
     */
    public boolean isPasswordChangeEnforced() {
        // Enforcement is only reported for a correct password, whatever the flag holds.
        return passwordCorrect && passwordChangeEnforced;
    }

    /**
     * @param passwordChangeEnforcedFlag true if a password change is enforced by the system
     * @return this object
     */
    public PasswordCheckResult setPasswordChangeEnforced(boolean passwordChangeEnforcedFlag) {
        this.passwordChangeEnforced = passwordChangeEnforcedFlag;
        return this;
    }

    /**
     * @return true the password is marked to be expired
     */
    public boolean isPasswordExpired() {
        // Expiry implies enforcement, which in turn implies a correct password. An incorrect
        // password is never reported as expired.
        return isPasswordChangeEnforced() && passwordExpired;
    }

    /**
     * Sets a flag to mark a password to be expired.
     *
     * @param passwordExpiredFlag true if the password is correct but expired
     */
    public PasswordCheckResult setPasswordExpired(boolean passwordExpiredFlag) {
        // Any call, even with false, turns enforcement on. A later
        // setPasswordChangeEnforced(false) turns it off, and then expiry also reads as false.
        this.passwordChangeEnforced = true;
        this.passwordExpired = passwordExpiredFlag;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Password correct? :");
        sb.append(isPasswordCorrect() ? "YES" : "NO");
        // For an incorrect password the expiry and enforcement details are omitted, since both
        // always read as false.
        if (isPasswordCorrect()) {
            sb.append(" - Password expired ? : ");
            sb.append(isPasswordExpired() ? "YES" : "NO");
            sb.append(" - Password change enforced ? : ");
            sb.append(isPasswordChangeEnforced() ? "YES" : "NO");
        }
        return sb.toString();
    }
}
