/*
 * Checks a user name and password against the password service of the configured PasswordSettings,
 * loading the user through the UserPersister. Both authenticate and getNextResult run
 * authenticateInternal. The first checks the user's lock and validity state and always looks the
 * user up; the second skips those checks and uses a caller-supplied user when one is given. The
 * name is kept in a per-login session object from getAuthenticationSession, so a later call that
 * carries only a password can still be checked. Every returned result passes through
 * addResultMetaData, which stamps the plugin name, a method description and the combined
 * username-plus-password method.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.FirstAuthenticationStep;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.PasswordSettings;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPasswordChangeEnforced;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Date;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("PMD.BooleanGetMethodName")
@Plugin(displayName = "Password Authenticator", description = "Checks user passwords based on a password settings plugin.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PasswordServicePasswordAuthenticator implements Authenticator, FirstAuthenticationStep {

    @PluginProperty(description = "The password settings.", optional = false, globalPluginReference = "globalPasswordSettings")
    private PasswordSettings passwordSettings;

    @PluginProperty(description = "Used to load the user to check the user's state (locked, valid).", optional = false)
    private UserPersister userPersister;

    /**
     * Per-login state: holds only the user name from the last credential that carried one.
     */
    @EqualsAndHashCode
    @ToString
    private static final class PasswordServiceAuthenticationSession implements AuthenticationSession {
        @Getter
        @Setter
        private String username;
    }

    @Override
    public AuthenticationSession getAuthenticationSession() {
        return new PasswordServiceAuthenticationSession();
    }

    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials) throws AuthenticatorException {
        // Passing true turns on the locked and validity checks, and the empty Optional forces a
        // lookup through userPersister.
        return authenticateInternal(castAuthenticationSession(session), credentials, true, Optional.empty());
    }

    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.PASSWORD_SERVICE_PASSWORD_AUTHENTICATOR;
    }

    @Override
    public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials, Optional<PersistentUser> userData) throws AuthenticatorException {
        // Unlike authenticate, lock and validity are not checked here, and a supplied user
        // replaces the persister lookup.
        return authenticateInternal(castAuthenticationSession(session), credentials, false, userData);
    }

    private AuthenticationResult authenticateInternal(PasswordServiceAuthenticationSession session, Credential credentials, boolean checkUserState,
                                                      Optional<PersistentUser> userData) throws AuthenticatorException {
        String username;
        // A credential that names a user overwrites the name in the session. Any other credential
        // falls back to the name stored by an earlier call, which is null on a fresh session.
        if (credentials instanceof UserCredential) {
            username = ((UserCredential) credentials).getUserName();
            session.setUsername(username);
        } else {
            username = session.getUsername();
        }
        // The name is checked before the credential type, so a blank or missing name gives
        // USER_REQUIRED even when a password was supplied.
        if (StringUtils.isBlank(username)) {
            return addResultMetaData(AuthenticationFailed.USER_REQUIRED.createResult());
        }

        // A credential that names a user but is not a PasswordCredential ends here with
        // PASSWORD_REQUIRED, though its name is already saved in the session for the next call.
        if (!(credentials instanceof PasswordCredential)) {
            return addResultMetaData(AuthenticationFailedPassword.PASSWORD_REQUIRED.createResult());
        }

        try {
            PersistentUser user;
            if (userData.isPresent()) {
                user = userData.get();
            } else {
                user = userPersister.getPersistentUserByName(username);
            }

            // Lock is tested before validity, so a user who is both locked and expired gets
            // USER_LOCKED; validity is judged against the current time.
            if (checkUserState) {
                if (user.isLocked()) {
                    return addResultMetaData(AuthenticationFailed.USER_LOCKED.createResult());
                }
                if (!user.getUserValidity().isValidAt(new Date())) {
                    return addResultMetaData(AuthenticationFailed.USER_INVALID.createResult());
                }
            }

            String password = ((PasswordCredential) credentials).getPassword();
            try {
                PasswordCheckResult pwRes = passwordSettings.getPasswordService().checkPassword(username, password);
                // An enforced change is tested before correctness, so it wins whenever the service
                // sets it. The result is a failure type, but it records the password factor as
                // successful and carries the authentee.
                if (pwRes.isPasswordChangeEnforced()) {
                    // password check ok, but leads to a password change request
                    // thus pass the user/authentee information to the caller
                    AuthenticationFailedPasswordChangeEnforced result = addResultMetaData(
                            AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(AuthenteeImpl.authenteeFromPersistentUser(user)));
                    return result.withAuthenticationFactorInfo(AuthenticationFactorInfo.successfulFactorInfo(KnownAuthenticationFactor.PASSWORD));
                } else if (pwRes.isPasswordCorrect()) {
                    AuthenticationSuccessful result = addResultMetaData(new AuthenticationSuccessful(AuthenteeImpl.authenteeFromPersistentUser(user)));
                    return result.withAuthenticationFactorInfo(AuthenticationFactorInfo.successfulFactorInfo(KnownAuthenticationFactor.PASSWORD));
                } else {
                    AuthenticationFailedPassword result = addResultMetaData(AuthenticationFailedPassword.PASSWORD_WRONG.createResult());
                    return result.withAuthenticationFactorInfo(AuthenticationFactorInfo.failedFactorInfo(KnownAuthenticationFactor.PASSWORD));
                }
            } catch (PasswordServiceException e) {
                // Password service failures are not turned into a failed result; they surface as
                // an exception that names the user.
                throw new AuthenticatorException("Cannot check password for user \"" + username + "\": " + e.getMessage(), e);
            }
        } catch (NotUniqueException e) {
            return addResultMetaData(AuthenticationFailed.USER_AMBIGUOUS.createResult());
        } catch (NotFoundException e) {
            return addResultMetaData(AuthenticationFailed.USER_NOT_FOUND.createResult());
        } catch (PersisterException e) {
            throw new AuthenticatorException("Cannot load user \"" + username + "\" for password check from persistence layer: " + e.getMessage(), e);
        }
    }

    /**
     * Precondition: the session must come from this class's getAuthenticationSession, otherwise
     * the cast throws ClassCastException.
     */
    private PasswordServiceAuthenticationSession castAuthenticationSession(AuthenticationSession session) {
        return (PasswordServiceAuthenticationSession) session;
    }

    /**
     * Returns the same object under its own static type, so the password branches can go on to
     * call withAuthenticationFactorInfo on it. Results from the early exits keep only what
     * initializeAuthenticationFactorInfoIfNotSet sets.
     */
    private <T extends AuthenticationResult> T addResultMetaData(T result) {
        result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
        result.addValueToContextData("authMethodShortDesc", "Username/Password");
        result.initializeAuthenticationFactorInfoIfNotSet();
        result.setAuthenticationMethod((new CombinedAuthenticationMethod(KnownAuthenticationMethods.USERNAME, KnownAuthenticationMethods.PASSWORD)));
        return result;
    }

}
