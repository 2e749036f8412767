/*
 * Extends the certificate checks of the minimal authenticator with user data read through an
 * optional UserPersister. checkCertificate first runs the inherited checks and then, only if they
 * pass, logs a warning for a certificate close to expiry. Subclasses resolve a username and pass
 * it with the certificate result to checkAndApplyUserData. That method loads the user, turns a
 * success into a failure for a locked or invalid user, and otherwise copies roles and context
 * data. It writes login statistics back through the persister only when updateUserStatistics
 * returns true. The session object carries just a username between calls, and subclasses read it
 * back through extractInternalSession.
 */
package com.taldezo.iam.core.misc.impl.authen.certificate;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.authen.UserValidator;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.persistency.PersistentUserValidator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import jakarta.annotation.Nullable;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Base class of the client certificate authenticators that resolve a user: on top of the certificate
 * checks of {@link MinimalCertificateAuthenticator}, it loads the user from the user persister, checks
 * that the user is neither locked nor invalid, adds the user's roles and context data, and keeps the
 * user statistics (failed logins, locking after too many failures, last successful login).
 */
@NoArgsConstructor
public abstract class CertificateAuthenticatorBase extends MinimalCertificateAuthenticator {

    private static final ELogger LOG = ELoggerFactory.getLogger(CertificateAuthenticatorBase.class);

    /**
     * Null disables the whole user stage: checkAndApplyUserData then returns results untouched,
     * and persist is never reached because it is only called after that null check.
     */
    @PluginProperty(
            description = "User persister used to check the user state (locked, valid), to add the user's roles and "
                    + "context data and to update the user statistics. If not set, no user data is checked.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private UserPersister userPersister;

    /**
     * Compared with the failed-login counter after the counter has been increased; 0 keeps the
     * counting but turns off locking through the maxFailedLogins > 0 test.
     */
    @IntegerProperty(
            description = "The number of failed logins before a user is locked. Set to zero (0) to disable this feature. "
                    + "This feature only works if a user persister is configured.",
            optional = true,
            defaultValue = 5,
            minValue = 0)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int maxFailedLogins;

    /**
     * Null turns the expiry warning off; the value is taken as whole days and compared in
     * milliseconds with the time left on the certificate.
     */
    @IntegerProperty(
            description = "If set, a warning is logged for every login with a certificate that expires within this "
                    + "number of days.",
            optional = true,
            minValue = 0)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Integer expiringCertificateWarningDays;

    /**
     * Passed with the user to PersistentUserValidator.isInvalid, which is only consulted when the
     * certificate checks succeeded and the user is not locked.
     */
    @PluginListProperty(
            description = "To validate users beyond the usual tests for being locked or invalid, additional plugins can "
                    + "be added, which e.g. check context data fields. This is only functional if a user persister is "
                    + "configured.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<UserValidator> additionalUserValidators;

    /**
     * Keeps the username given in an earlier call, so that a later call with only a certificate can use it.
     */
    protected static class ClientCertAuthenticationSession implements AuthenticationSession {
        /**
         * Null until a subclass stores a username; extractInternalSession hands this same object
         * back on a later call.
         */
        @Getter
        @Setter
        private String username;
    }

    /**
     * Sets the same fields that the property annotations describe, but applies none of their
     * defaults or minimums, so a negative maxFailedLogins simply disables locking the same way
     * zero does.
     */
    protected CertificateAuthenticatorBase(boolean checkValidityPeriod, List<CertificateStatusChecker> certStatusCheckers,
            UserPersister userPersister, int maxFailedLogins, Integer expiringCertificateWarningDays,
            List<UserValidator> additionalUserValidators) {
        super(checkValidityPeriod, certStatusCheckers);
        this.userPersister = userPersister;
        this.maxFailedLogins = maxFailedLogins;
        this.expiringCertificateWarningDays = expiringCertificateWarningDays;
        this.additionalUserValidators = additionalUserValidators;
    }

    /**
     * @return whether the user statistics (failed logins, last login) are updated
     */
    protected abstract boolean updateUserStatistics();

    @Override
    public AuthenticationSession getAuthenticationSession() {
        // Returns a new, empty session on every call, so no username is shared between sessions.
        return new ClientCertAuthenticationSession();
    }

    /**
     * @return the session as {@link ClientCertAuthenticationSession}, or null if there is none
     * @throws AuthenticatorException if the session is of another type
     */
    @Nullable
    protected ClientCertAuthenticationSession extractInternalSession(@Nullable AuthenticationSession session)
            throws AuthenticatorException {
        // A missing session is not an error; callers must handle the null result.
        if (session == null) {
            return null;
        }
        // A session of any other AuthenticationSession type is rejected with an exception instead
        // of being ignored.
        if (!(session instanceof ClientCertAuthenticationSession certSession)) {
            throw new AuthenticatorException("Expecting session of type " + ClientCertAuthenticationSession.class.getName()
                    + " but got session of type " + session.getClass().getName());
        }
        return certSession;
    }

    @Nullable
    @Override
    protected AuthenticationFailed checkCertificate(X509Certificate cert, @Nullable String username)
            throws AuthenticatorException {
        AuthenticationFailed failure = super.checkCertificate(cert, username);
        // The warning is only for certificates that passed the inherited checks, and a null
        // setting skips it.
        if (failure == null && expiringCertificateWarningDays != null) {
            // Time left until notAfter, in milliseconds; it is negative once the certificate has
            // expired, which also triggers the warning if the inherited checks let an expired
            // certificate pass.
            long remainingMillis = cert.getNotAfter().getTime() - System.currentTimeMillis();
            // Example: with 30 warning days, a certificate expiring in 10 days leaves about
            // 864,000,000 ms, which is less than 2,592,000,000 ms, so a warning is logged; with 0
            // days only certificates that have already expired warn.
            if (remainingMillis < Duration.ofDays(expiringCertificateWarningDays).toMillis()) {
                // The warning never changes the result; username may be null here and is quoted as
                // given.
                LOG.warn(LogTypes.CHECK_CREDENTIAL_SAT, "The certificate of user " + LogUtil.quote(username)
                        + " expires on " + cert.getNotAfter());
            }
        }
        return failure;
    }

    /**
     * Checks the user state and applies the user data to the result. Without a user persister or a username, the
     * result is returned as it is. A failed result increases the user's failed logins (and may lock the user); a
     * successful one fails if the user is locked or invalid, gets the user's roles and context data, and is
     * recorded as the user's latest successful login.
     *
     * @param username the resolved username
     * @param result   the result of the certificate checks
     * @return the final result
     * @throws AuthenticatorException if the user cannot be read or written
     */
    protected AuthenticationResult checkAndApplyUserData(@Nullable String username, AuthenticationResult result)
            throws AuthenticatorException {
        // Checked before any lookup, so a result without a username or without a persister skips
        // all user checks and statistics.
        if (userPersister == null || username == null) {
            return result;
        }
        PersistentUser user;
        try {
            user = userPersister.getPersistentUserByName(username);
        } catch (NotFoundException e) {
            // A certificate that passed its checks still fails when no user, or more than one
            // user, has the name; these early returns carry no user, so no failed-login counter is
            // increased.
            return newAuthenticationFailure(AuthenticationFailed.USER_NOT_FOUND);
        } catch (NotUniqueException e) {
            return newAuthenticationFailure(AuthenticationFailed.USER_AMBIGUOUS);
        } catch (PersisterException e) {
            // Only other persister errors abort authentication with an exception instead of
            // returning a failure result.
            throw new AuthenticatorException("Error loading user " + LogUtil.quote(username) + ": " + e.getMessage(), e);
        }

        // Stays the original result when the certificate checks failed, so those failures are also
        // counted against the user below.
        AuthenticationResult finalResult = result;
        if (result.authenticationSucceeded()) {
            // Lock is tested before validity, so a user who is both locked and invalid gets
            // USER_LOCKED.
            if (user.isLocked()) {
                finalResult = newAuthenticationFailure(AuthenticationFailed.USER_LOCKED);
            } else if (PersistentUserValidator.isInvalid(user, additionalUserValidators)) {
                finalResult = newAuthenticationFailure(AuthenticationFailed.USER_INVALID);
            } else {
                // Roles and context data go onto the authentee of the given result, and that same
                // result object is returned.
                for (Role role : user.getRoles()) {
                    result.getAuthentee().addGrantedRoleName(role.formatRole());
                }
                result.getAuthentee().getContextDataContainer().putAll(user.getContextData());
                // The success date is written only when the subclass asks for statistics; a
                // persister error here throws even though authentication succeeded.
                if (updateUserStatistics()) {
                    user.successfullyLoggedIn(new Date());
                    persist(user);
                }
                // Success returns early, so the failure handling below is only reached by failed
                // certificate checks or by the locked and invalid cases.
                return result;
            }
        }

        // The loaded user is attached to the failure both for failed certificate checks and for
        // locked or invalid users.
        AuthenticationFailed failure = finalResult.asFailedAuthResult();
        failure.setPersistentUser(user);
        // Only failure types whose increaseFailedLoginsCounter returns true are counted; this
        // holds for USER_LOCKED and USER_INVALID as well, depending on that flag.
        if (updateUserStatistics() && failure.getType().increaseFailedLoginsCounter()) {
            increaseFailedLogins(user, failure);
        }
        return failure;
    }

    /**
     * Sets the attempt time, increments the counter, locks the user at the threshold, and writes
     * the user back once at the end, so all these changes go to the persister in one call.
     */
    private void increaseFailedLogins(PersistentUser user, AuthenticationFailed failure) throws AuthenticatorException {
        user.setLatestLoginAttempt(new Date());
        user.increaseFailedLogins();
        // As in the other authenticators, the user is locked on failure number maxFailedLogins + 1.
        if (maxFailedLogins > 0 && !user.isLocked() && user.getFailedLogins() > maxFailedLogins) {
            user.setLocked();
            user.setLockReason(PredefinedLockReason.TOO_MANY_LOGIN_FAILED.getResourceKey());
            user.setLockDate(new Date());
            // Marks the returned failure so callers can see that this attempt caused the lock.
            failure.setUserGotLocked();
            AuditLogger.log(LogTypes.LOCKING_USER_SAT,
                    "Locked user " + LogUtil.quote(user.getName()) + " because: too many failed login attempts");
            UserTrailLogger.log(user.getName(), "Locked user because: too many failed login attempts");
        }
        persist(user);
    }

    /**
     * Only reached from paths after the null check in checkAndApplyUserData, so userPersister is
     * set here.
     */
    private void persist(PersistentUser user) throws AuthenticatorException {
        try {
            userPersister.makeUserPersistent(user);
        } catch (PersisterException e) {
            throw new AuthenticatorException("Error persisting user " + LogUtil.quote(user.getName()) + ": "
                    + e.getMessage(), e);
        }
    }
}
