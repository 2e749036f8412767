/*
 * Authenticates by accepting any credential that carries a user name, with no password or other
 * secret checked, and fails only when the credential is not a UserCredential. Every result built
 * here passes through addMetaDataToResult, which writes the plugin class value and the short
 * description into the result's context data, sets the username method and attaches an empty
 * factor. In the second-step role, getNextResult delegates to authenticate and ignores the loaded
 * user data, while the simulation path always builds a failure. The class has no fields, so calls
 * share no state.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.CredentialCheckAuthenticator;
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

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@Plugin(displayName = AcceptingAuthenticator.ACCEPTING_AUTHENTICATOR_PLUGIN_DISPLAY_NAME,
        description = "Stateless authenticator that accepts all credentials and responds with \"authentication successful\" as "
                + "long as the passed credential object contains a user name (<class>UserCredential</class> or subtype). The "
                + "authentee object returned in the response contains the user name of the credential and no roles. If the "
                + "credential object does not contain a user name, an authentication failure with the reason \"user not "
                + "found\" is returned."
                + "<p>There are no configuration properties.</p>"
                + "<p>The plugin writes the canonical class name description of this plugin to the context data container. "
                + "The class name is stored under the key <code>authPluginClassName </code>. A short description of this "
                + "authentication method is stored under the key <code>authMethodShortDesc </code>. This information may "
                + "be used by callers.</p>")
@AllArgsConstructor
@SuppressWarnings("java:S110") // Number of parent classes/interfaces
public class AcceptingAuthenticator implements CredentialCheckAuthenticator, ClientCertificateAuthenticator,
        StealthSecondAuthenticationStep, FirstAuthenticationStep {

    /**
     * Used both as the plugin display name and as the authMethodShortDesc context value, so
     * changing it changes what callers read from the context data.
     */
    public static final String ACCEPTING_AUTHENTICATOR_PLUGIN_DISPLAY_NAME = "Accepting Authenticator";

    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials) {
        // Subtypes of UserCredential match too; a null credential fails instanceof and takes the
        // failure branch.
        if (credentials instanceof UserCredential) {
            UserCredential uc = (UserCredential) credentials;
            // The authentee gets the user name exactly as supplied; nothing checks that such a
            // user exists.
            return addMetaDataToResult(new AuthenticationSuccessful(new AuthenteeImpl(uc.getUserName())));
        }
        // The failure result gets the same metadata as a success, so callers find the context keys
        // either way.
        return addMetaDataToResult(AuthenticationFailed.USER_REQUIRED.createResult());
    }

    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.ACCEPTING_AUTHENTICATOR;
    }

    /**
     * Mutates the passed result and then returns the value of withAuthenticationFactorInfo, so
     * callers should use the returned object.
     */
    private AuthenticationResult addMetaDataToResult(AuthenticationResult result) {
        // Context key read by callers to learn which plugin produced the result.
        result.addValueToContextData("authPluginClassName",
                authPluginClassContextValue().contextValue());
        result.addValueToContextData("authMethodShortDesc",
                ACCEPTING_AUTHENTICATOR_PLUGIN_DISPLAY_NAME);
        result.setAuthenticationMethod(KnownAuthenticationMethods.USERNAME);
        return result.withAuthenticationFactorInfo(AuthenticationFactorInfo.emptyFactor());
    }

    @Override
    public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
        // Authentication here needs no per-session data, so an empty session is enough.
        return new EmptyAuthenticationSession();
    }

    @Override
    public boolean hasSuitableCredential(String username) {
        // Any user name, even an unknown one, counts as having a suitable credential.
        return true;
    }

    @Override
    public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials,
            Optional<PersistentUser> userData) throws AuthenticatorException {
        // The outcome depends only on the credential; session and userData play no part.
        return authenticate(session, credentials);
    }

    @Override
    public AuthenticationFailed getNextResultFromSimulation(AuthenticationSession session, Credential credentials,
            Optional<PersistentUser> userData) throws AuthenticatorException {
        // Simulation never succeeds, whatever credential is passed.
        AuthenticationFailed result = AuthenticationFailed.UNSPECIFIED.createResult();
        addMetaDataToResult(result);
        return result;
    }

}
