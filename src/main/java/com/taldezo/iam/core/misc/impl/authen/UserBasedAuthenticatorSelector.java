/*
 * Picks one wrapped authenticator per authentication session from the username and forwards every
 * call to it. The first call to authenticate reads the username from a UserCredential and tests it
 * against the mappings in list order, falling back to the default authenticator. The choice,
 * together with that authenticator's own session, is stored in the private Session type, and later
 * calls in the same session reuse it. The password operations pick a target the same way on every
 * call, but that target must also be a PasswordService; before delegating, the policy held here is
 * pushed onto it.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * An Authenticator Plugin that selects the authentication plugin based on the username supplied by the user.
 * The authenticators are stored in a list of mappings mapping username patterns to authenticators; the first
 * matching pattern defines the authenticator plugin being used in the authentication process.
 * If no pattern matches, a default authenticator plugin is used.
 */
@NoArgsConstructor
@Plugin(
        description = "<p>An authenticator plugin that select one of several authenticators "
                + "depending on the username provided in the first authentication step: <br/>"
                + "The username is compared against a list of regular expressions. The first matching expression "
                + "defines the authenticator plugin to use for the rest of the authentication process.<br/>"
                + "If none matches, the default authenticator is used. </p>"
                + "<p>This plugin does not add or change data added to the authentication result but "
                + "just passes on the results of the wrapped authenticator(s).</p>"
                + "<p>This authenticator implements the PasswordService interface: it can be used as password service, "
                + "if the selected authenticator implements the PasswordService interface.</p>",
        displayName = "User-based Authenticator Selector")
@PluginLicenseRestriction(moduleAffiliation = "UserAggregation")
public class UserBasedAuthenticatorSelector implements Authenticator, PasswordService {

    /**
     * Order matters: selectAuthenticator returns the authenticator of the first mapping whose
     * pattern matches, so a broad pattern placed early hides every mapping after it.
     */
    @PluginListProperty(description = "Mappings between user name patterns and authenticator plugins.", optional = false)
    private List<UserBasedAuthenticatorSelectorMapping> mappings;

    /**
     * Used whenever no pattern matches, and also whenever the credential passed to authenticate is
     * not a UserCredential.
     */
    @PluginProperty(description = "The default authenticator plugin, i.e. the authenticator to be used when "
            + "the username matches no pattern.", optional = false)
    private Authenticator defaultAuthenticator;

    /**
     * Kept here only to be handed to whichever password service is selected, on each password
     * call.
     */
    private PasswordPolicy passwordPolicy;

    /**
     *
     * @param mappings
     *            the list of authenticators associated with their patterns
     * @param defaultAuthenticator
     *            the authenticator to use if no pattern in the mappings list matches the username during
     *            authentication.
     */
    @Builder
    public UserBasedAuthenticatorSelector(List<UserBasedAuthenticatorSelectorMapping> mappings,
            Authenticator defaultAuthenticator) {
        this.mappings = mappings;
        this.defaultAuthenticator = defaultAuthenticator;
        // The builder path starts with the null policy object. The no-argument constructor leaves
        // this field at its Java default.
        passwordPolicy = NullPasswordPolicy.NULL_PASSWORD_POLICY;
    }

    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials)
            throws AuthenticatorException {
        // A null session is accepted, but any other type is refused. The casts below and the
        // stored selection depend on the session being this class's own Session.
        if (session != null && !(session instanceof Session)) {
            throw new AuthenticatorException(
                    "The passed authentication session object has type \"" + session.getClass().getName()
                            + "\" but this authenticator can only process its own sessions. These are of type \""
                            + Session.class.getName() + "\".");
        }
        // A fresh Session made for a null argument is not returned to the caller, so each such
        // call selects an authenticator again.
        Session internalSession = (session == null ? new Session() : (Session) session);
        // Selection happens only once per session. If a later step sends a different username, it
        // is still handled by the authenticator chosen on the first call.
        if (!internalSession.hasAuthenticatorBeenSelected()) {
            internalSession.setSelectedAuthenticator(selectAuthenticator(credentials));
        }
        // The wrapped authenticator receives its own session, created at selection time, never the
        // outer Session.
        return internalSession.getSelectedAuthenticator().authenticate(
                internalSession.getSelectedAuthenticatorsSession(), credentials);
    }

    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.USER_BASED_AUTHENTICATOR_SELECTOR;
    }


    /**
     * Non-user credentials carry no username to match, so they go straight to the default
     * authenticator.
     */
    private Authenticator selectAuthenticator(Credential credentials) {
        if (credentials instanceof UserCredential) {
            return selectAuthenticator(((UserCredential) credentials).getUserName());
        } else {
            return defaultAuthenticator;
        }
    }


    /**
     * Unlike authenticate, this keeps no state: the username is matched anew on every password
     * call.
     */
    private PasswordService selectPasswordService(String username) throws PasswordServiceException {
        Authenticator candidate = selectAuthenticator(username);

        if (candidate instanceof PasswordService pwdService) {
            // Setting the policy on each call means a policy changed through setPasswordPolicy
            // reaches the selected service on its next use.
            pwdService.setPasswordPolicy(passwordPolicy);
            return pwdService;
        } else {
            // A selected plugin that cannot handle passwords fails the call; there is no fallback
            // to another mapping or to the default.
            throw new PasswordServiceException(
                    "The plugin selected by username \"" + username + "\" is of type " +
                            candidate.getClass().getName()
                            + " and does NOT implement the " + PasswordService.class.getSimpleName() + " interface.");
        }


    }

    private Authenticator selectAuthenticator(String username) {
        for (UserBasedAuthenticatorSelectorMapping mapping : mappings) {
            if (mapping.getPattern().matcher(username).matches()) {
                return mapping.getAuthenticator();
            }
        }

        return defaultAuthenticator;
    }

    @Override
    public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
        // The returned session has nothing selected yet. The wrapped authenticator's session is
        // only created when the first authenticate call selects it.
        return new Session();
    }

    @Override
    public PasswordCheckResult checkPassword(String userId, String password) throws PasswordServiceException {
        return selectPasswordService(userId).checkPassword(userId, password);
    }

    @Override
    public PasswordChangeResult changePassword(String userId, String oldPassword, String newPassword,
            PasswordService.PasswordChangeContext context) throws PasswordServiceException {
        return selectPasswordService(userId).changePassword(userId, oldPassword, newPassword, context);
    }

    @Override
    public PasswordResetResult resetPassword(String userId, String newPassword,
            PasswordService.PasswordResetContext context) throws PasswordServiceException {
        return selectPasswordService(userId).resetPassword(userId, newPassword, context);
    }


    @Override
    public void setPasswordPolicy(PasswordPolicy policy) {
        // A null policy is replaced by the null policy object rather than stored.
        this.passwordPolicy = (policy == null ? NullPasswordPolicy.NULL_PASSWORD_POLICY : policy);
    }

    /**
     * Per-login state: the chosen authenticator and the session that authenticator created for
     * itself. Both stay null until the first selection.
     */
    private static class Session implements AuthenticationSession {
        private Authenticator selectedAuthenticator = null;
        private AuthenticationSession selectedAuthenticatorsSession = null;

        public Session() {
        }

        public void setSelectedAuthenticator(Authenticator authenticator) throws AuthenticatorException {
            // Fails with NullPointerException before any state changes, so a session never holds a
            // session without its authenticator.
            Objects.requireNonNull(authenticator);
            this.selectedAuthenticator = authenticator;
            // The session is obtained right away. If the wrapped authenticator throws here, the
            // exception leaves authenticate, and selectedAuthenticator has already been set.
            this.selectedAuthenticatorsSession = authenticator.getAuthenticationSession();
        }

        public Authenticator getSelectedAuthenticator() {
            return selectedAuthenticator;
        }

        public AuthenticationSession getSelectedAuthenticatorsSession() {
            return selectedAuthenticatorsSession;
        }

        public boolean hasAuthenticatorBeenSelected() {
            return (selectedAuthenticator != null);
        }
    }

}
