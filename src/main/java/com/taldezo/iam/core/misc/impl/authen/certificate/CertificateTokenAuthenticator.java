/*
 * Authenticates a caller by an X.509 certificate credential: the configured certificate matcher
 * finds the token for the certificate, the token's user assignments yield one username, and the
 * base class then checks the certificate and user before applying user data. The authenticate
 * method runs these steps in a fixed order. Missing, ambiguous or mismatching users end in failure
 * results, while wrong credential types and persistence errors throw AuthenticatorException. Token
 * statistics are written only after a result has been built, and the base class reads the user
 * statistics switch through the overridden hook.
 */
package com.taldezo.iam.core.misc.impl.authen.certificate;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.UserValidator;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.CertificateCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedCertificate;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.core.misc.impl.token.CertificateToken;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import jakarta.annotation.Nullable;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Strings;

/**
 * Certificate authenticator that supports the token model and supports more than one certificate token per user.
 */
@Plugin(
        description = "Authenticator for client certificates (e.g. from smart cards or USB sticks) using the token model. This allows for more "
                        + "than one certificate per user.<p> <i>Warning 1:</i> This authenticator assumes that some external process can guarantee that the "
                        + "certificate belongs to the authenticating entity. This is typically done by challenging the entity to sign something with the "
                        + " corresponding private key. This is, for example, the case in an SSL handshake involving client certificate verification.</p> "
                        + "<p> <i>Warning 2:</i> This authenticator does <b>not check</b> whether the certificate was signed by a trusted entity. This must "
                        + "be done prior to calling this authenticator, typically during an SSL handshake. </p> ",
        displayName = "Certificate Token Authenticator")
@Groups(groupSequence = { "Basic Settings", "Advanced Settings" }, openGroups = "Basic Settings")
@NoArgsConstructor
@AllArgsConstructor
public class CertificateTokenAuthenticator extends CertificateAuthenticatorBase {

    /** Plugin display name. */
    public static final String PLUGIN_DISPLAY_NAME = "Certificate Token Authenticator";

    // Used twice per call: to look up the token for a certificate and to persist token statistics.
    // It must be set before authenticate runs, since the code calls it without a null check.
    @PluginProperty(
            description = "Plugin to lookup the client certificate in the persistency layer or an external service.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CertificateMatcher certificateMatcher;

    // Handed to the new AuthenteeImpl only when the certificate check passes and a fresh success
    // result is built. A result returned by the certificate check does not receive these roles
    // here.
    @StringListProperty(
            optional = true,
            exampleElements = { "role1", "admin", "user:300", "employee:600" },
            description = "A list of roles (role names, optionally followed by a colon and a role idle timeout in seconds) "
                            + "that are granted to authenticated users.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<String> staticRoles;

    // Unboxed by updateUserStatistics() for the base class, so it needs a non-null value when the
    // base class asks for it. The builder constructor stores whatever it is given.
    @BooleanProperty(
            description = "If the user statistics (last successful login, total logins) should be updated.",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Boolean updateUserStatistics;

    // Unboxed in updateTokenStatistics(CertificateToken), so a null value there throws
    // NullPointerException instead of skipping the update.
    @BooleanProperty(
            description = "If the token statistics (last usage, total usages) should be updated.",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Boolean updateTokenStatistics;

    private static final ELogger LOG = ELoggerFactory.getLogger(CertificateTokenAuthenticator.class);

    // The first six arguments go to the base class for validity, status, persistence, lockout,
    // expiry-warning and extra user checks. The last four set this class's own plugin fields.
    @Builder
    public CertificateTokenAuthenticator(boolean checkValidityPeriod, List<CertificateStatusChecker> certStatusCheckers,
                    UserPersister userPersister, int maxFailedLogins, Integer expiringCertificateWarningDays,
                    List<UserValidator> additionalUserValidators, CertificateMatcher certificateMatcher,
                    List<String> staticRoles, Boolean updateUserStatistics, Boolean updateTokenStatistics) {
        super(checkValidityPeriod, certStatusCheckers, userPersister, maxFailedLogins, expiringCertificateWarningDays,
                        additionalUserValidators);
        this.certificateMatcher = certificateMatcher;
        this.staticRoles = staticRoles;
        this.updateUserStatistics = updateUserStatistics;
        this.updateTokenStatistics = updateTokenStatistics;
    }

    // Steps, in order: validate the credential type, find the token and its user, compare that
    // user with any username in the credential, run the base certificate and user checks, then
    // update token statistics. Each lookup problem returns its own failure code.
    @Override
    public AuthenticationResult authenticate(@Nullable AuthenticationSession session, Credential credentials)
                    throws AuthenticatorException {

        ClientCertAuthenticationSession intSession = extractInternalSession(session);
        Objects.requireNonNull(credentials, "credentials null");

        String userFromCred = null;
        if (credentials instanceof UserCredential) {
            userFromCred = ((UserCredential) credentials).getUserName();
            // The username is stored in the session before any failure return, so the session
            // carries it even when authentication fails below.
            if ((userFromCred != null) && (intSession != null)) {
                intSession.setUsername(userFromCred);
            }
        }
        if ((credentials instanceof UserCredential) && !(credentials instanceof CertificateCredential)) {
            return newAuthenticationFailure(AuthenticationFailedCertificate.CERTIFICATE_REQUIRED);
        }

        if (!(credentials instanceof CertificateCredential certCred)) {
            throw new AuthenticatorException("Expecting credentials of type " + CertificateCredential.class.getName()
                            + " but got credential of type " + credentials.getClass().getName());
        }

        X509Certificate cert = certCred.getCertificate();
        CertificateToken token;
        String username = null;
        try {
            // NotUniqueException can come from the matcher itself or from getAssignedUser. Both
            // end as USER_AMBIGUOUS.
            token = certificateMatcher.retrieveCertificateToken(cert);
            if (token != null) {
                username = getAssignedUser(token, userFromCred);
            }
        } catch (NotUniqueException e) {
            return newAuthenticationFailure(AuthenticationFailed.USER_AMBIGUOUS);
        } catch (PersisterException e) {
            throw new AuthenticatorException("Error matching certificate: " + e.getMessage(), e);
        }

        // A missing token and a token with no assignment give the same USER_NOT_FOUND result. Only
        // the log line tells them apart.
        if (token == null) {
            LOG.info("No token found for this certificate");
            return newAuthenticationFailure(AuthenticationFailed.USER_NOT_FOUND);
        }
        if (username == null) {
            LOG.info("No user found for this certificate");
            return newAuthenticationFailure(AuthenticationFailed.USER_NOT_FOUND);
        }
        // With exactly one assignment, getAssignedUser returns that user without comparing names,
        // so the comparison happens here. For example, a token assigned only to "alice" with a
        // credential naming "bob" gives CERTIFICATE_DOES_NOT_MATCH_USER. A credential without a
        // username skips the check.
        if ((userFromCred != null) && !userFromCred.equals(username)) {
            LOG.info("Token belongs to user " + username + ", but credential required user " + userFromCred);
            return newAuthenticationFailure(AuthenticationFailedCertificate.CERTIFICATE_DOES_NOT_MATCH_USER);
        }

        // A null return means the certificate passed. Any other result is carried forward as is,
        // instead of a new success.
        AuthenticationResult certResult = checkCertificate(cert, username);
        if (certResult == null) {
            certResult = newAuthenticationSuccess(new AuthenteeImpl(username, staticRoles));
        }

        AuthenticationResult finalResult = checkAndApplyUserData(username, certResult);
        // The context entry is set to the token's subject DN, not to the resolved username.
        finalResult.addValueToContextData("PROVIDED_USERNAME", token.getSubjectDn());

        // This runs for whatever result reached here, including failures from the certificate or
        // user checks. If it throws, the caller gets the exception and no result.
        updateTokenStatistics(token);

        return finalResult;
    }

    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        // Identifies this authenticator through the legacy context value for certificate token
        // authentication.
        return LegacyAuthPluginContextValue.CERTIFICATE_TOKEN_AUTHENTICATOR;
    }

    /**
     * Find the user that is assigned to the given token. If exactly one user is assigned, that user is returned. If
     * multiple users are assigned, the one matching <code>userFromCred</code> is returned.
     * 
     * @param token the certificate token
     * @param userFromCred A user name, or null if no user name was specified
     * @return The name of the user to which this token is assigned. Null if no user assignment was found.
     * @throws NotUniqueException if the token is assigned to multiple users and <code>userFromCred</code> is
     *         <code>null</code> or matches none of them.
     */
    private String getAssignedUser(CertificateToken token, String userFromCred) throws NotUniqueException {
        Collection<TokenAssignment> assignments = token.getAssignments();
        // The single-assignment case returns before any name matching, so userFromCred is ignored
        // there.
        if (assignments.size() == 1) {
            return getFirstAssignedUser(assignments);
        }
        if (assignments.isEmpty()) {
            LOG.info("CertificateToken with serial ID \"" + token.getSerialId() + "\" is not assigned to a user.");
            return null;
        }
        // For example, with assignments for "alice" and "bob" and no username in the credential,
        // this throws, and authenticate returns USER_AMBIGUOUS.
        if (userFromCred == null) {
            LOG.info("CertificateToken with serial ID \"" + token.getSerialId()
                            + "\" is assigned to multiple users, but no username is given in credential.");
            throw new NotUniqueException("Token assigned to multiple users");
        }
        // check if userFromCred is in list
        for (TokenAssignment ta : assignments) {
            String tokenUser = ta.getUser();
            // The comparison is case-sensitive and null-safe. With assignments "alice", "bob" and
            // "carol" and credential user "bob", this returns "bob" on the second iteration.
            if (Strings.CS.equals(tokenUser, userFromCred)) {
                return tokenUser;
            }
        }
        LOG.info("CertificateToken with serial ID \"" + token.getSerialId()
                        + "\" is assigned to multiple users, but none matches the username given in credential.");
        // Reached when several users are assigned and none equals the credential's username, for
        // example "Bob" against "alice" and "bob". The exception is caught in authenticate and
        // becomes USER_AMBIGUOUS.
        throw new NotUniqueException("Token assigned to multiple users");
    }

    private String getFirstAssignedUser(Collection<TokenAssignment> assignments) {
        // Returns null for an empty collection; otherwise it returns the user of whichever
        // assignment the iterator yields first. It is only called when the collection holds
        // exactly one assignment.
        return assignments.isEmpty() ? null : assignments.iterator().next().getUser();
    }

    /**
     * Update the statistics (last usage date & usages) of the given certificate token. This is only done if the member
     * {@link #updateTokenStatistics} is <code>true</code>.
     * 
     * @param token the certificate token
     * @throws AuthenticatorException if the statistics could not be persisted
     */
    private void updateTokenStatistics(CertificateToken token) throws AuthenticatorException {
        if (updateTokenStatistics) {
            try {
                certificateMatcher.updateTokenStatistics(token);
            } catch (PersisterException e) {
                // Wrapping the persistence error fails the whole authentication call, even when
                // the result already built was a success.
                throw new AuthenticatorException("persister exception while updating token statistics", e);
            }
        }
    }

    @Override
    protected boolean updateUserStatistics() {
        // The base class calls this hook to decide whether to write user login statistics.
        return updateUserStatistics;
    }
}
