package com.taldezo.iam.core.misc.impl.authen.ldap;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;
import com.taldezo.iam.core.misc.authen.ldap.LdapAuthenticationFailureMapper;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.activedirectory.ActiveDirectory;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.core.misc.impl.authen.CombinedAuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.EmptyAuthenticationSession;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.core.misc.impl.authen.credential.UserPasswordCredentialImpl;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.ldap.LdapPersisterBase;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.extensions.PasswordModifyExtendedRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Service - Authenticator implementation to authenticate vs. an LDAP server with username and password and to change
 * passwords on LDAP.
 */
public class LdapPasswordAuthenticatorService extends LdapPersisterBase implements Authenticator, PasswordService {

    /**
     * Unmappable password policy violation.
     */
    public static final class UnspecifiedPasswordPolicyViolation extends PasswordPolicyViolation {
        /**
         * The mapped values are ignored, so every demapified instance is identical and carries no
         * detail about why the server refused the password.
         */
        public static UnspecifiedPasswordPolicyViolation demapify(MapifiedValues values) {
            return new UnspecifiedPasswordPolicyViolation();
        }
    }


    private static final ELogger LOG = ELoggerFactory.getLogger(LdapPasswordAuthenticatorService.class);

    private final LdapPasswordAuthenticatorConfig config;

    /**
     * @see #setPasswordPolicy(PasswordPolicy)
     */
    private PasswordPolicy passwordPolicy;

    /**
     * When looking for the AD policy hints server control on the LDAP connection, it either succeeds (policy hints
     * control is then saved below) or fails.
     * No error is raised if the control is not available on the connected AD LDAP server, and
     * {@link #getActiveDirectoryPolicyHintsControl()} returns <code>null</code> in that case.
     * To avoid trying to look for the control again and again, we keep track of this in this boolean.
     */
    private boolean policyHintsControlChecked;
    private Control policyHintsControl;

    /**
     * Encapsulation of modifications for {@link ActiveDirectory} native directory categories
     * (i.e. unicodePwd, lockoutTime and userAccountControl attributes).
     */
    private final ActiveDirectory adMode = ActiveDirectory.DS;

    /**
     * Creates a new LdapPasswordAuthenticatorService.
     *
     * @param config the configuration of the service
     */
    public LdapPasswordAuthenticatorService(LdapPasswordAuthenticatorConfig config) {
        Objects.requireNonNull(config, "service config is null");
        this.config = config;
        // Starts with the null policy so that passwordPolicy is never null, even if
        // setPasswordPolicy is never called.
        this.passwordPolicy = NullPasswordPolicy.NULL_PASSWORD_POLICY;
    }


    @Override
    public AuthenticationSession getAuthenticationSession() {
        return new EmptyAuthenticationSession();
    }

    /**
     * LOGIN_SUCCESSFUL_SAT is audited when the credential is verified as correct.
     */
    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials)
            throws AuthenticatorException {
        // Metadata is added to every result, including the ambiguous, not-found and failed ones,
        // so callers always see the plugin name and the combined username/password method.
        return addAuthResultMetaData(authenticateInternal(credentials));
    }

    private AuthenticationResult authenticateInternal(Credential credentials) throws AuthenticatorException {
        Objects.requireNonNull(credentials);
        if(!(credentials instanceof UserPasswordCredential creds)) {
            throw new IllegalArgumentException("credentials not of type " + UserPasswordCredential.class.getName());
        }

        // A blank password is rejected before any bind. In LDAP a simple bind with an empty
        // password is an unauthenticated bind that servers may accept, which would otherwise look
        // like a correct password.
        if (StringUtils.isBlank(creds.getPassword())) {
            AuditLogger.log(getClass(), LogTypes.AUTHENTICATION_FAILED_SAT, "Password empty for user \"" +
                creds.getUserName() + "\".");
            return addFactor(AuthenticationFailedPassword.PASSWORD_WRONG.createResult());
        }

        LOG.debug("authenticate() - authenticating with UserPasswordCredential [\"" + creds.getUserName() + "\":******]");

        String dn;
        // With a DN template the directory is not searched, so the username conversion pattern
        // does not apply here; it is used only on the search path in findUserDn.
        if (StringUtils.isNotEmpty(config.getBindDnTemplate())) {
            dn = LdapUtils.replacePlaceholderInLdapQuery(config.getBindDnTemplate(),
                "userId", creds.getUserName());
        } else {

            try {
                dn = findUserDn(creds.getUserName());

            } catch (NotUniqueException e) {
                AuditLogger.log(LdapPasswordAuthenticatorService.class, LogTypes.AUTHENTICATION_FAILED_SAT,
                    "Username \"" + creds.getUserName() + "\" not unique.");
                return AuthenticationFailed.USER_AMBIGUOUS.createResult();
            } catch (NotFoundException e) {
                AuditLogger.log(LdapPasswordAuthenticatorService.class, LogTypes.AUTHENTICATION_FAILED_SAT,
                    "Username \"" + creds.getUserName() + "\" not found.");
                return AuthenticationFailed.USER_NOT_FOUND.createResult();
            } catch (PersisterException e) {
                throw new AuthenticatorException(
                    "Unable to determine DN of user \"" + creds.getUserName() + "\": " + e.getMessage(), e);
            }
        }
        // The username in the result is read back from the entry's search attribute, not taken
        // from the typed name. A missing entry or attribute throws instead of falling back to the
        // input.
        String username = determineUsernameOnLDAP(dn);
        return checkUserPassword(username, creds, dn);
    }

    private String determineUsernameOnLDAP(String dn) throws AuthenticatorException {
        try {
            // Only the search attribute is requested, since nothing else of the entry is used.
            var entry = config.getConnectionPool().getEntry(dn, config.getSearchAttrName());
            if(entry == null) {
                throw new AuthenticatorException(String.format("Unable to find DN '%s'", dn));
            }
            var usernameAttr = entry.getAttribute(config.getSearchAttrName());
            if(usernameAttr == null) {
                throw new AuthenticatorException(String.format("Unable to find attribute '%s' in DN '%s'", config.getSearchAttrName(), dn));
            }
            return usernameAttr.getValue();
        } catch (LDAPException e) {
            throw new AuthenticatorException(String.format("Error while searching for DN '%s': %s", dn, e.getMessage()));
        }

    }


    /**
     * @see Authenticator#authPluginClassContextValue()
     */
    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.LDAP_PASSWORD_AUTHENTICATOR_SERVICE;
    }

    /**
     * Tries to verify a correct password by trying to bind to LDAP using the given user DN and the given
     * password.
     *
     * @param username           the username
     * @param passwordCredential the credential which was used to access the bind_dn
     * @param dn                 the distinguished name (DN) of the user
     * @return
     *         <ul>
     *         <li>{@link AuthenticationSuccessful} if password is correct.
     *         <li>the failure determined by the configured LDAP failure mappers, or
     *         {@link AuthenticationFailedPassword#PASSWORD_WRONG} otherwise.
     *         </ul>
     */
    public AuthenticationResult checkUserPassword(String username, PasswordCredential passwordCredential, String dn) {

        LOG.debug("authenticate() - trying to bind to LDAP with DN: \"" + dn + "\"");

        SimpleBindRequest bindRequest = new SimpleBindRequest(dn, passwordCredential.getPassword());
        int ldapResultCode = 0;
        String ldapDiagMessage = null;
        BindResult result = null;
        // An LDAP failure does not propagate. Its result code and message are kept for the failure
        // mappers below.
        try {
            // we don't need the resources anymore, that's why we use the bindAndRevertAuthentication() method
            result = config.getConnectionPool().bindAndRevertAuthentication(bindRequest);
        } catch (LDAPException e) {
            // Invalid credentials is the ordinary wrong-password case, so only other bind errors
            // get a debug stack trace.
            if (e.getResultCode() != ResultCode.INVALID_CREDENTIALS) {
                LOG.debug("authenticate() - bind error", e);
            }
            ldapResultCode = e.getResultCode().intValue();
            // The server's diagnostic message is preferred because the mappers match on it; the
            // exception message is the fallback when the diagnostic is blank.
            ldapDiagMessage = StringUtils.isNotBlank(e.getDiagnosticMessage()) ? e.getDiagnosticMessage() : e.getMessage();
        }

        Authentee authentee = createAuthentee(username);
        // Success requires a non-null result with SUCCESS. If the bind returns without an
        // exception but with another code, the mappers receive result code 0 and a null message.
        if (result != null && result.getResultCode() == ResultCode.SUCCESS) {
            AuditLogger.log(LdapPasswordAuthenticatorService.class, LogTypes.LOGIN_SUCCESSFUL_SAT,
                "Password verified to be correct for user \"" + username + "\".");
            return addFactor(new AuthenticationSuccessful(authentee));
        } else {
            // The mapped failure is computed first so that the audit entry records the same result
            // that is returned.
            var res = makeAuthResultFromLdapErrorMessage(ldapResultCode, ldapDiagMessage, authentee);
            AuditLogger.log(LdapPasswordAuthenticatorService.class, LogTypes.AUTHENTICATION_FAILED_SAT,
                "Authentication result for user \"" + username + "\": " + res + " (Error message from LDAP-bind was: \"" + ldapDiagMessage
                    + "\")");
            return addFactor(res);
        }
    }

    private Authentee createAuthentee(String username) {
        return new AuthenteeImpl(username, config.getStaticRoles());
    }


    private <T extends AuthenticationResult> T addAuthResultMetaData(T result) {
        if(result != null) {
            result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
            result.addValueToContextData("authMethodShortDesc", "Username/Password on LDAP/AD");
            // Runs after authenticateInternal, so it also covers results that were returned
            // without going through addFactor.
            result.initializeAuthenticationFactorInfoIfNotSet();
            result.setAuthenticationMethod(new CombinedAuthenticationMethod(KnownAuthenticationMethods.USERNAME, KnownAuthenticationMethods.PASSWORD));
        }
        return result;
    }


    private static  AuthenticationResult addFactor(AuthenticationResult result) {
        return result.withAuthenticationFactorInfo(
            AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.PASSWORD_LDAP, result.authenticationSucceeded())
        );
    }

    /**
     * Return the distinguished LDAP name for a user identified by its user ID.
     *
     * @param username the username (user ID) of the user
     * @return the distinguished name (DN) of the user
     * @throws NotUniqueException if the user was found but it is not unique
     * @throws NotFoundException  if the user was not found
     * @throws PersisterException if an error occurs
     */
    private String findUserDn(String username) throws NotUniqueException, NotFoundException, PersisterException {

        String transformedUserName = transformUsername(username);
        Filter filter;
        // Without a configured filter only the equality term is used. With one, both are ANDed.
        // For example, "(objectClass=person)" with attribute uid and user jdoe gives
        // (&(objectClass=person)(uid=jdoe)). The username is an assertion value here, not filter
        // text.
        if (config.getSearchFilter() == null) {
            filter = Filter.createEqualityFilter(config.getSearchAttrName(), transformedUserName);
        } else {

            try {
                // The configured filter is parsed on every call, so a malformed expression
                // surfaces as a PersisterException at login time.
                filter = Filter.createANDFilter(Filter.create(config.getSearchFilter().getFilterExpression()),
                    Filter.createEqualityFilter(config.getSearchAttrName(), transformedUserName));
            } catch (LDAPException e) {
                throw new PersisterException("Invalid LDAP filter: " + config.getSearchFilter().getFilterExpression(), e);
            }
        }

        // The guard avoids building the base and level strings when debug logging is off.
        if (LOG.isDebugEnabled()) {
            StringBuilder searchBases = new StringBuilder();
            StringBuilder searchLevels = new StringBuilder();
            for (LdapSearchContext searchContext : config.getSearchContexts()) {
                searchBases.append('[').append(searchContext.getSearchTree()).append(']');
                searchLevels.append('[').append(searchContext.getSearchLevel().name()).append(']');
            }
            LOG.debug("findUserDn() - Searching user in LDAP with the following search base(s): " + searchBases.toString());
            LOG.debug("findUserDn() - Searching user in LDAP with the following search levels(s): " + searchLevels.toString());
            LOG.debug("findUserDn() - Searching user in LDAP with the following search filter: " + filter.toString());
        }

        List<SearchResultEntry> allEntries = new ArrayList<>();
        // Search contexts are queried in configured order, and the entries from all of them are
        // pooled before uniqueness is judged.
        for (LdapSearchContext searchContext : config.getSearchContexts()) {
            SearchRequest req = new SearchRequest(searchContext.getSearchTree(), searchContext.getSearchLevel().getSearchScope(), filter,
                new String[0]);

            try {
                SearchResult result = config.getConnectionPool().search(req);
                allEntries.addAll(result.getSearchEntries());
            } catch (LDAPSearchException e) {
                throw new PersisterException("Error during password authentication using LDAP: " + e.getMessage(), e);
            }

            // Checked after each context, so a second hit anywhere stops the search at once. One
            // match in the first base and one in the second is already ambiguous.
            if (allEntries.size() > 1) {
                throw new NotUniqueException
                    ("Username \"" + username + "\" not unique (username after transformation: \"" + transformedUserName + "\").");
            }
        }

        if (allEntries.isEmpty()) {
            throw new NotFoundException("User with name \"" + username
                + "\" not found (username after transformation: \"" + transformedUserName + "\").");
        }

        // At this point exactly one entry exists.
        return allEntries.getFirst().getDN();
    }

    /**
     * Applies the username conversion pattern to a username if it matches the specified pattern.
     *
     * @param username the username to transform not <code>null</code>
     * @return the transformed username
     * @throws NullPointerException if <code>username</code> is <code>null</code>
     */
    private String transformUsername(String username) {

        Objects.requireNonNull(username, "username must not be null");

        if (config.getUsernameConversionPattern() == null) {
            return username;
        }

        Matcher matcher = config.getUsernameConversionPattern().matcher(username);
        // matches() requires the whole username to match, and replaceAll may use its groups. For
        // example, pattern "(.*)@corp" with replacement "$1" turns "jdoe@corp" into "jdoe". Names
        // that do not match are used unchanged.
        if (matcher.matches()) {
            return matcher.replaceAll(config.getUsernameConversionReplacement());
        }
        return username;
    }

    /**
     * Try to map the error diagnostic message sent back by the Ldap server when performing authentication,
     * using the configured LDAP failure mappers.
     *
     * @param resultCode       the LDAP result code
     * @param ldapErrorMessage the LDAP diagnostic message or error message
     * @param authentee        containing username to provide back a LDAP authentication failure response
     * @return an {@link AuthenticationFailed} providing more details on the authentication failure.
     *         If the failure has not been identified, a {@link AuthenticationFailedPassword#PASSWORD_WRONG} result is returned.
     */
    private AuthenticationFailed makeAuthResultFromLdapErrorMessage(int resultCode, String ldapErrorMessage, Authentee authentee) {

        // Mappers are tried in configured order and the first non-null answer wins, so a more
        // specific mapper must come before a broader one.
        for (LdapAuthenticationFailureMapper mapper : config.getLdapFailureMappers()) {
            AuthenticationFailed authFailure = mapper.getAuthenticationFailure(resultCode, ldapErrorMessage, authentee);
            if (authFailure != null) {
                return authFailure;
            }
        }

        return AuthenticationFailedPassword.PASSWORD_WRONG.createResult();
    }


    /**
     * Changes the password after verifying the old password and checking the password policy.
     */
    @Override
    public PasswordChangeResult changePassword(String userId, String oldPassword, String newPassword,
                                               PasswordChangeContext context
    ) throws PasswordServiceException {
        try {
            // The old password is verified before the policy is consulted, so a caller with a
            // wrong old password learns nothing about the new one.
            PasswordCheckResult checkRes = checkPassword(userId, oldPassword);
            if (checkRes.isPasswordCorrect()) {
                PasswordChangeResult res = new PasswordChangeResult().setExistingPasswordWrong(false);

                PasswordPolicyCheckResult policyCheckResult =
                    checkPasswordPolicyForChange(userId, oldPassword, newPassword, context);

                if (!policyCheckResult.isValid()) {
                    res.addPolicyResult(policyCheckResult);
                    return res;
                }
                // The DN is resolved again here, which can mean a second directory search after
                // the one done by checkPassword.
                if (performSetPasswordModifications(createBindDN(userId), newPassword,
                    config.isActiveDirectoryCheckPasswordPoliciesForUserInitiatedModification())) {
                    return res.setPasswordChangeSucceeded();
                } else {
                    // A false return means the server refused the value (the configured result
                    // code, or a non-success extended result). With no reason available, it is
                    // reported as an unspecified policy violation.
                    return res.addPolicyViolation(new UnspecifiedPasswordPolicyViolation());
                }
            } else {
                return new PasswordChangeResult().setExistingPasswordWrong(true);
            }
        } catch (PersisterException e) {
            throw new PasswordServiceException(
                "Unable to determine DN of user \"" + userId + "\": " + e.getMessage(), e);
        }

    }

    /**
     * Perform password policy checks for a password change, using the appropriate
     * validation method depending on the specified context.
     *
     * @param userId      the user ID to check for not null
     * @param oldPassword the old password of the user to check for, may be not null
     * @param newPassword the new password to use for resetting not null
     * @param context     the context of change enforced or voluntary not null
     * @return the result of the password policy check not null
     * @throws PasswordServiceException if the provided context is not supported
     */
    public PasswordPolicyCheckResult checkPasswordPolicyForChange(String userId, String oldPassword, String newPassword,
                                                                  PasswordChangeContext context
    ) throws PasswordServiceException {

        PasswordPolicyCheckResult policyCheckResult;
        // A null context throws NullPointerException; any context other than the two handled here
        // throws PasswordServiceException.
        if (context.equals(PasswordChangeContext.VOLUNTARY)) {
            policyCheckResult =
                passwordPolicy.validatePasswordOnVoluntaryChange(newPassword, oldPassword, null,
                    new AuthUserBeanImpl(userId, null, null));
        } else if (context.equals(PasswordChangeContext.ENFORCED)) {
            policyCheckResult =
                passwordPolicy.validatePasswordOnMandatoryChange(newPassword, oldPassword, null,
                    new AuthUserBeanImpl(userId, null, null));
        } else {
            throw new PasswordServiceException("The provided PasswordChangeContext is not supported: " + context.name());
        }

        return policyCheckResult;
    }

    /**
     * Check whether the provided username and password are correct.
     */
    @Override
    public PasswordCheckResult checkPassword(String userId, String password) throws PasswordServiceException {
        try {
            // The session argument is not used by authenticate, so null is passed.
            AuthenticationResult res = authenticate(null, new UserPasswordCredentialImpl(userId, password));
            if (res.authenticationSucceeded()) {
                return new PasswordCheckResult(true);
            } else {
                // A result of "password change required" still proves the password was correct. It
                // counts as correct with change enforced, which lets such users reach
                // changePassword.
                if (res.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED)) {
                    return new PasswordCheckResult(true).setPasswordChangeEnforced(true);
                } else {
                    return new PasswordCheckResult(false);
                }
            }
        } catch (AuthenticatorException e) {
            throw new PasswordServiceException(
                "Error checking password for user \"" + userId + "\": " + e.getMessage(), e);
        }
    }

    /**
     * Resets the password after checking the password policy.
     */
    @Override
    public PasswordResetResult resetPassword(String userId, String newPassword,
                                             PasswordResetContext context) throws PasswordServiceException {
        // Both values are checked up front because they are passed on to the policy and the LDAP
        // request.
        Objects.requireNonNull(userId, "userId must not be null");
        Objects.requireNonNull(newPassword, "newPassword must not be null");

        PasswordResetResult res = new PasswordResetResult();
        try {
            PasswordPolicyCheckResult policyCheckResult =
                checkPasswordPolicyForReset(userId, newPassword, context);
            if (!policyCheckResult.isValid()) {
                res.addPolicyResult(policyCheckResult);
                return res;
            }
            // Server-side policy checking is requested only when configured and only for resets
            // not done by an admin. Admin resets never send the hints control.
            if (performSetPasswordModifications(createBindDN(userId), newPassword,
                config.isActiveDirectoryCheckPasswordPoliciesForUserInitiatedModification()
                    && (context != PasswordResetContext.BY_ADMIN))) {
                return res.setPasswordChangeSucceeded();
            } else {
                return res.addPolicyViolation(new UnspecifiedPasswordPolicyViolation());
            }
        } catch (PersisterException e) {
            throw new PasswordServiceException(
                "Unable to determine DN of user \"" + userId + "\": " + e.getMessage(), e);
        }
    }

    /**
     * Perform password policy checks for a password reset, using the appropriate
     * validation method depending on the specified context.
     *
     * @param userId      the user ID to check for 
     * @param newPassword the new password to use for resetting 
     * @param context     the context of reset by user or admin 
     * @return the result of the password policy check 
     * @throws PasswordServiceException if the provided context is not supported
     */
    public PasswordPolicyCheckResult checkPasswordPolicyForReset(String userId, String newPassword,
                                                                 PasswordResetContext context) throws PasswordServiceException {
        PasswordPolicyCheckResult policyCheckResult;
        if (context.equals(PasswordResetContext.BY_USER)) {
            policyCheckResult = passwordPolicy.validatePasswordOnResetByUser(newPassword, null,
                new AuthUserBeanImpl(userId, null, null));
        } else if (context.equals(PasswordResetContext.BY_ADMIN)) {
            policyCheckResult = passwordPolicy.validatePasswordOnResetByAdmin(newPassword, null,
                new AuthUserBeanImpl(userId, null, null));
        } else {
            throw new PasswordServiceException("The provided PasswordResetContext is not supported: " + context.name());
        }

        return policyCheckResult;
    }


    /**
     * Tries to set a new password for the given user DN, either by means of the password modify extended operation
     * or by means of an LDAP modify request.
     *
     * @param userDn     the DN of the user to modify
     * @param newPassword the password to set
     * @param checkPasswordPolicyOnServer the caller may want to disable policy checks on server since
     *                                    they are performed beforehand
     * @return a boolean indicating if the password has been correctly set.
     * @throws PasswordServiceException if the password cannot be changed or set
     */
    public boolean performSetPasswordModifications(String userDn, String newPassword, boolean checkPasswordPolicyOnServer)
        throws PasswordServiceException {
        Objects.requireNonNull(userDn, "userDn must not be null");
        Objects.requireNonNull(newPassword, "newPassword must not be null");

        LOG.debug(String.format("performModification() - user DN: \"%s\"", userDn));

        // The extended operation path ignores checkPasswordPolicyOnServer and the Active Directory
        // extras; only custom modifications follow it.
        if (config.usePasswordModifyExtendedOperation()) {
            return performExtendedPasswordModifyOperation(userDn, newPassword);
        } else {
            // The attribute is only required for the modify request path, so a missing one fails
            // only when that path is used.
            if (StringUtils.isBlank(config.getPasswordAttribute())) {
                LOG.warn(com.taldezo.iam.elog.api.LogTypes.CONFIGURATION_ERROR,
                    "Cannot use this authenticator to change password if 'Password Attribute' is not set");
                throw new PasswordServiceException("Cannot use this authenticator to change password if 'Password Attribute' is not set");
            }
            return performPasswordModifyRequest(userDn, newPassword, checkPasswordPolicyOnServer);
        }
    }

    /**
     * Perform extended password modify operation to modify password. See RFC 3062.
     *
     * @param userDn      the user's distinguished name
     * @param newPassword the new password
     * @return a boolean indicating if the password has been correctly set.
     * @throws PasswordServiceException if an error occurs
     */
    private boolean performExtendedPasswordModifyOperation(String userDn, String newPassword) throws PasswordServiceException {
        try {
            LOG.debug("performModification() - sending extended password modify request for user " + LogUtil.quote(userDn));
            // The old password is null, so the change is made under the authority of the pool's
            // bound identity rather than the user's.
            PasswordModifyExtendedRequest extendedModRequest = new PasswordModifyExtendedRequest(userDn, null, newPassword);
            ExtendedResult passwordModifyResult = config.getConnectionPool().processExtendedOperation(extendedModRequest);

            ResultCode resultCode = passwordModifyResult.getResultCode();
            if (!ResultCode.SUCCESS.equals(resultCode)) {
                LOG.debug("performModification() - modification failed - code: " + LogUtil.quote(resultCode.toString()));
                // XXX: unfortunately, extended result does not tell why modification is not allowed
                return false;
            }
        } catch (LDAPException e) {
            throw new PasswordServiceException("Error setting password for user " + LogUtil.quote(userDn), e);
        }

        // Custom modifications go in a second request after the password is already set. If that
        // request fails, the new password stays in place.
        List<Modification> modItems = addCustomModificationsForPasswordChangeOrReset(new ArrayList<>());
        if (modItems.isEmpty()) {
            return true;
        } else {
            return sendModifyRequest(userDn, new ModifyRequest(userDn, modItems));
        }
    }

    /**
     * Perform a modify request to modify user's password.
     *
     * @param userDn                      the DN of the user to modify
     * @param newPassword                 the password to set
     * @param checkPasswordPolicyOnServer the caller may want to disable policy checks on server since
     *                                    they are performed beforehand
     * @return a boolean indicating if the password has been correctly set.
     * @throws PasswordServiceException if an error occurs
     */
    private boolean performPasswordModifyRequest(String userDn, String newPassword, boolean checkPasswordPolicyOnServer)
        throws PasswordServiceException {
        List<Modification> modItems = new ArrayList<>();

        // REPLACE is used so that the old value is not needed; the server overwrites whatever is
        // stored.
        if (config.isActiveDirectoryPasswordEncoding()) {
            modItems.add(new Modification(ModificationType.REPLACE, config.getPasswordAttribute(),
                ActiveDirectory.encodePassword(newPassword)));
        } else {
            modItems.add(new Modification(ModificationType.REPLACE, config.getPasswordAttribute(), newPassword));
        }

        // Order in the request: the password first, then the Active Directory extras, then the
        // custom extension, which receives the whole list and may return another.
        modItems.addAll(getAdditionalActiveDirectoryModifications());

        modItems = addCustomModificationsForPasswordChangeOrReset(modItems);

        ModifyRequest modRequest = new ModifyRequest(userDn, modItems);

        // The control is added only when requested and supported by the server. The second call
        // returns the cached value without another lookup.
        if (checkPasswordPolicyOnServer && getActiveDirectoryPolicyHintsControl() != null) {
            modRequest.addControl(getActiveDirectoryPolicyHintsControl());
        }
        return sendModifyRequest(userDn, modRequest);
    }

    /**
     * If they are set up in the configuration, add modifications for the user account control,
     * the lockout time, as well as the password last set attribute.
     *
     * @return the list of modifications items to add (possibly empty)
     */
    private List<Modification> getAdditionalActiveDirectoryModifications() {
        List<Modification> modItems = new ArrayList<>();
        // -1 means no account control value is configured, so the attribute is left unchanged.
        if (config.getActiveDirectoryAccountControlOnReset() != -1) {
            modItems.add(adMode.setUserAccountControl(Integer.toString(config.getActiveDirectoryAccountControlOnReset())));
        }
        if (config.isActiveDirectoryUnlockUserOnReset()) {
            modItems.add(adMode.unlockUser());
        }
        if (config.isActiveDirectoryResetPwdLastSetForUserInitiatedModification()) {
            modItems.add(adMode.resetPwdLastSet());
        }
        return modItems;
    }

    /**
     * Send the modify request to user's DN and return result.
     *
     * @param userDn     the user's distinguished name
     * @param modRequest the modification to send
     * @return a boolean indicating if the password has been correctly set.
     * @throws PasswordServiceException if an error occurs
     */
    private boolean sendModifyRequest(String userDn, ModifyRequest modRequest) throws PasswordServiceException {
        LOG.debug(String.format("performModification() - sending modification request: %s", modRequest));
        try {
            config.getConnectionPool().modify(modRequest);
            return true;
        } catch (LDAPException e) {
            LOG.debug(String.format("performModification() - modification failed - code: \"%s\", message \"%s\"",
                e.getResultCode(), e.getDiagnosticMessage()));

            // Only the configured result code is treated as a refusal of the password value and
            // yields false; any other LDAP error is thrown.
            if (e.getResultCode().intValue() == config.getConstraintViolationResultCode()) {
                return false;
            }
            throw new PasswordServiceException
                ("Error setting password for user \"" + userDn + "\":" + e.getDiagnosticMessage(), e);
        }
    }

    /**
     * If a DN-template is configured, the username is merged into it; otherwise the user's DN is searched.
     */
    private String createBindDN(String userId) throws PersisterException {
        if (StringUtils.isNotEmpty(config.getBindDnTemplate())) {
            return LdapUtils.replacePlaceholderInLdapQuery(config.getBindDnTemplate(), "userId", userId);
        } else {
            return findUserDn(userId);
        }
    }


    /**
     * Detect on the LDAP connection root DSE whether the related AD DS supports a policy hints control or not.
     * If yes, the control is cached so that it may be sent on the connection when modifying the password, and
     * change/reset password policy validation is then performed by AD DS. Else, no control is set.
     * The lookup is done only once until {@link #updateConfig()} is called.
     * <p/>
     * This control is sent on the connection only for some user-initiated modifications.
     */
    private Control getActiveDirectoryPolicyHintsControl() {
        // The root DSE is read only once. A lookup failure still sets the flag, so the control
        // stays null until updateConfig clears it.
        if (!policyHintsControlChecked) {
            try {
                policyHintsControl =
                    ActiveDirectory.determineSupportedPolicyHintsControl(config.getConnectionPool().getRootDSE());
            } catch (LDAPException e) {
                LOG.info(com.taldezo.iam.elog.api.LogTypes.SERVER_INFO_SYS, "could not load root DSE", e);
            }
            policyHintsControlChecked = true;
        }
        return policyHintsControl;
    }

    /**
     * Subclasses may add to, replace or reorder the list; callers always use the returned list,
     * and an empty result from the extended path skips the second request.
     */
    protected List<Modification> addCustomModificationsForPasswordChangeOrReset(List<Modification> modItems) {
        /* extension point for custom authenticators */
        return modItems;
    }

    /**
     * @see PasswordService#setPasswordPolicy(PasswordPolicy)
     */
    @Override
    public void setPasswordPolicy(PasswordPolicy policy) throws PasswordServiceException {
        // Null restores the default null policy, keeping passwordPolicy non-null for the check
        // methods.
        if (policy == null) {
            passwordPolicy = NullPasswordPolicy.NULL_PASSWORD_POLICY;
        } else {
            passwordPolicy = policy;
        }
    }

    private void clearPolicyHintControl() {
        policyHintsControlChecked = false;
        policyHintsControl = null;
    }

    /**
     * Clear the AD policy hint control flag to recheck whether server supports the control or not.
     */
    public void updateConfig() {
        // Forces the next password modification to detect the policy hints control again, for
        // example after the connection settings have changed.
        clearPolicyHintControl();
    }

}
