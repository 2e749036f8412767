/*
 * Authenticates username/password credentials against a fixed list of users held in plugin
 * configuration, and serves as both an authenticator and a first authentication step. A static
 * validator rejects configurations that repeat a username, which keeps name lookup unambiguous.
 * Each call to authenticate or getNextResult runs the credential check in authenticateInternal. It
 * then stamps the outcome, success or failure, with plugin context data, an unspecified method and
 * a static-factor entry. No per-session state is kept, and each session handed out is a fresh
 * empty one.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.FirstAuthenticationStep;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * <p>
 * This authenticator is used to authenticate the users which are defined in the list of users in the plugin
 * configuration data.
 * </p>
 */
@Plugin(displayName = "Configuration-based Authenticator",
        description = "This authenticator allows to statically configure a list of users, e.g." +
                " for defining a short list of admins" +
                " without setting up an additional database.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurationBasedAuthenticator implements Authenticator, FirstAuthenticationStep {
    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigurationBasedAuthenticator.class);

    /**
     * Configured users, searched in list order by findUserByName. The plugin property is required,
     * and checkConfigUniqueUsers keeps the usernames in it distinct.
     */
    @PluginListProperty(
            description = "List of statically configured users. " +
                    "Allows to add any number of users with statically configured username, password and roles.",
            optional = false
    )
    private List<ConfiguredUserData> users;

    /**
     * Runs when the configuration is validated, before the authenticator is used. It reads each
     * list entry's username and collects it in a set, and HashSet.add returns false for a name
     * already present. So for users admin, joe, admin, the third entry throws a constraint
     * violation on the users property. A null list or null entries pass without error.
     */
    @ConfigurationValidator
    public static void checkConfigUniqueUsers(final PluginConfiguration pc,
                                              final ConfigurationEnvironment env,
                                              final ConfigurationContext context,
                                              final Environment validationEnvironment)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        List<PluginConfiguration> usersConfigs = pc.getPluginListPropertyConfigurationValue("users", env, context);
        Set<String> seenUsers = new HashSet<>();

        if (usersConfigs != null) {
            for (final PluginConfiguration userConfig : usersConfigs) {
                if (userConfig == null) {
                    // missing entries in the list are skipped
                    continue;
                }

                final var username = userConfig.getSimplePropertyConfigurationValue(
                        "username", env, context
                );
                if (!seenUsers.add(username)) {
                    throw new PropertyConstraintViolationException(
                            "users",
                            pc,
                            env,
                            context,
                            "User names in list are not unique!"
                    );
                }
            }
        }
    }

    /**
     * Exceptions from authenticateInternal, such as for a wrong credential type, pass through
     * without metadata. Every returned result, including failures, goes through
     * addAuthResultMetaData.
     */
    @Override
    public AuthenticationResult authenticate(final AuthenticationSession session, final Credential credentials)
            throws AuthenticatorException {
        return addAuthResultMetaData(authenticateInternal(credentials));
    }

    private AuthenticationResult authenticateInternal(Credential credentials) throws AuthenticatorException {
        // A null credential fails here with NullPointerException rather than as an
        // AuthenticatorException.
        Objects.requireNonNull(credentials, "credentials null");
        final String username;

        // Only username/password credentials are accepted. Any other type is logged and rejected
        // with an exception instead of a failed result.
        if (!(credentials instanceof UserPasswordCredential)) {
            LOG.debug("Invalid credential type: expected " + UserPasswordCredential.class.getName() +
                    " - received type " + credentials.getClass().getName());

            throw new AuthenticatorException("Invalid credential type: expected " +
                    UserPasswordCredential.class.getName() +
                    " - received type " + credentials.getClass().getName());
        }

        username = ((UserPasswordCredential) credentials).getUserName();
        // The user is looked up before the password is examined, so an unknown name yields
        // USER_NOT_FOUND even when no password was sent.
        Optional<ConfiguredUserData> foundUserData = findUserByName(username);
        if (foundUserData.isEmpty()) {
            return AuthenticationFailed.USER_NOT_FOUND.createResult();
        }
        ConfiguredUserData user = foundUserData.get();

        String password = ((UserPasswordCredential) credentials).getPassword();

        // A null or empty password is refused before any comparison, so an empty configured
        // password can never be matched.
        if (password != null && !password.isEmpty()) {
            // Exact, case-sensitive string comparison with the configured password.
            if (!password.equals(user.getPassword())) {
                AuditLogger.log(LogTypes.AUTHENTICATION_FAILED_SAT,
                        "Wrong password for user\"" + user.getUsername() + "\".");
                return AuthenticationFailedPassword.PASSWORD_WRONG.createResult();
            }

            // The roles of the configured entry are passed to the authentee as they are; roles are
            // an optional property, so this may be null.
            Authentee authentee = new AuthenteeImpl(user.getUsername(), user.getRoles());

            AuditLogger.log(LogTypes.LOGIN_SUCCESSFUL_SAT,
                    "Login successful for user \"" + user.getUsername() + "\".");

            return new AuthenticationSuccessful(authentee);
        } else {
            // No password given: authentication by username alone is not allowed
            return AuthenticationFailedPassword.PASSWORD_REQUIRED.createResult();
        }
    }

    /**
     * Tags the result with the plugin's legacy class context value and a short method description,
     * and sets the method to UNSPECIFIED. It then attaches a STATIC factor entry whose success
     * flag mirrors the result, so a PASSWORD_WRONG result carries a failed STATIC factor. The
     * value returned by withAuthenticationFactorInfo is what callers receive.
     */
    private AuthenticationResult addAuthResultMetaData(final AuthenticationResult result) {
        result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
        result.addValueToContextData("authMethodShortDesc", "configuration based authenticator");
        result.setAuthenticationMethod(KnownAuthenticationMethods.UNSPECIFIED);
        return result.withAuthenticationFactorInfo(AuthenticationFactorInfo.factorInfo(KnownAuthenticationFactor.STATIC,
                result.authenticationSucceeded()));
    }

    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.CONFIGURATION_BASED_AUTHENTICATOR;
    }

    /**
     * As a first authentication step, the session and any previously resolved user are not
     * consulted, so the call behaves exactly like authenticate.
     */
    @Override
    public AuthenticationResult getNextResult(final AuthenticationSession session,
                                              final Credential credentials,
                                              final Optional<PersistentUser> userData)
            throws AuthenticatorException {
        return authenticate(session, credentials);
    }

    /**
     * Finds a configured user by name
     *
     * @param username The username to find
     * @return The found user, empty if the user was not found
     */
    private Optional<ConfiguredUserData> findUserByName(final String username) {
        // Returns the first entry whose username equals the input exactly. A null input matches no
        // configured name and so leads to USER_NOT_FOUND.
        return users.stream().filter(data -> data.getUsername().equals(username)).findFirst();
    }

    /**
     * A new empty session is created on every call, and authentication reads nothing from it.
     */
    @Override
    public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
        return new EmptyAuthenticationSession();
    }
}
