/*
 * Authenticates without checking any secret: any non-null credential succeeds and yields an
 * authentee with the configured roles. The authentee is named by the configured username, or, when
 * that is blank, by the name inside a UserCredential. getNextResult simply calls authenticate, so
 * step-wise and direct authentication behave alike. Every result authenticate returns passes
 * through addAuthResultMetaData, which stamps plugin context data, an unspecified method and a
 * STATIC factor entry. Simulated runs take a separate path that always fails.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.FirstAuthenticationStep;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.impl.authen.certificate.ClientCertificateAuthenticator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Authenticator which accepts any credentials and returns either the entered username or a configured username.
 * It also allows to grant some configured roles (a list of strings) to the authenticated user.
 * <p/>
 * If the username is blank then the {@link UserCredential#getUserName() username} will be used as authentee,
 * else the configured username.
 */
@Plugin(description = "This authenticator accepts any credentials and either returns the entered or a statically "
        + "configured authentee. The name and the granted roles of the authentee can be configured."
        + "<br/>If the username is left empty, the username entered by the user will be used, "
        + "else the configured username will be used.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StaticAuthenticator implements ClientCertificateAuthenticator, StealthSecondAuthenticationStep,
        FirstAuthenticationStep {

    /**
     * Tested with StringUtils.isBlank, so null, empty and whitespace-only values such as "  " all
     * fall back to the entered username; any other value is returned unchanged for every caller.
     */
    @StringProperty(description = "The name of the authenticated user to return or empty to use the entered username.",
            optional = true, exampleValues = {"jdoe", "12345"})
    private String username;

    /**
     * Passed unchanged to every AuthenteeImpl created, whichever source the username comes from;
     * it stays null when not configured.
     */
    @StringListProperty(description = "Roles granted to the authenticated user.",
            optional = true, exampleElements = {"user", "admin", "manager"})
    private List<String> grantedRoles;

    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials)
            throws AuthenticatorException {
        // Metadata is added only to returned results, so an AuthenticatorException from
        // authenticateInternal propagates without it; the session argument is not used.
        return addAuthResultMetaData(authenticateInternal(credentials));
    }

    private AuthenticationResult authenticateInternal(Credential credentials) throws AuthenticatorException {
        // Checked before the username, so a null credential fails even when a static username is
        // configured, and that failure still receives the metadata.
        if (credentials == null) {
            return AuthenticationFailed.UNSPECIFIED.createResult();
        }
        if (StringUtils.isBlank(username)) {
            // Only a UserCredential carries an entered name; for example, a blank configured
            // username with a UserCredential for "jdoe" yields the authentee jdoe.
            if (credentials instanceof UserCredential) {
                UserCredential userCred = (UserCredential) credentials;
                return new AuthenticationSuccessful(new AuthenteeImpl(userCred.getUserName(), grantedRoles));
            }
            // Other credential types cannot supply a name, so this case throws instead of
            // returning a failed result.
            throw new AuthenticatorException("static username was configured empty but the credential is no UserCredential");
        }
        // A configured username takes precedence over any name in the credential, for any non-null
        // credential type.
        return new AuthenticationSuccessful(new AuthenteeImpl(username, grantedRoles));
    }

    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        // Its contextValue() becomes the authPluginClassName entry written by
        // addAuthResultMetaData.
        return LegacyAuthPluginContextValue.STATIC_AUTHENTICATOR;
    }

    @Override
    public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
        // A new session is returned on each call, and authenticate ignores it, so no state is
        // carried between steps.
        return new EmptyAuthenticationSession();
    }

    @Override
    public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials,
            Optional<PersistentUser> userData) throws AuthenticatorException {
        // userData is ignored, so the outcome depends only on the credential and the
        // configuration.
        return authenticate(session, credentials);
    }

    @Override
    public AuthenticationFailed getNextResultFromSimulation(AuthenticationSession session, Credential credentials,
            Optional<PersistentUser> userData) throws AuthenticatorException {
        // Simulation never succeeds, whatever the credential or configured username, and this
        // result does not receive the metadata added on the real path.
        return AuthenticationFailed.UNSPECIFIED.createResult();
    }

    /**
     * sets the meta data for this authenticator
     */
    private AuthenticationResult addAuthResultMetaData(AuthenticationResult result) {
        // Both context entries are written in the same way for successful and failed results.
        result.addValueToContextData("authPluginClassName", this.authPluginClassContextValue().contextValue());
        result.addValueToContextData("authMethodShortDesc", "static authenticator");
        result.setAuthenticationMethod(KnownAuthenticationMethods.UNSPECIFIED);
        // The factor info pairs KnownAuthenticationFactor.STATIC with the result's own success
        // flag, so a null-credential failure is recorded as a failed STATIC factor; what
        // withAuthenticationFactorInfo returns is what authenticate hands back.
        return result.withAuthenticationFactorInfo(AuthenticationFactorInfo.factorInfo(KnownAuthenticationFactor.STATIC,
                result.authenticationSucceeded()));
    }

}
