/*
 * Authenticator plugin that rejects every attempt, whether it is used as a first step, a stealth
 * second step, or a client certificate authenticator. Each entry point ends in authenticate, which
 * ignores the session, the credentials and the user data. authenticate builds a new failure result
 * carrying the plugin's class-name context value, a short description, the unspecified
 * authentication method and a failed factor info for the denying factor. The class holds no
 * fields, so calls share no state and may come in any order.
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
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.certificate.ClientCertificateAuthenticator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Stateless authenticator that denies all credentials responding always with an authentication
 * failure.
 *
 */
@Plugin(description =
    "Stateless authenticator that denies all credentials responding always with an authentication failure.<p>There are no configuration properties.</p>"
        + "<p>The plugin writes the canonical class name description of this plugin to the context data container. The class name is stored under the key <code>"
        + "authPluginClassName </code>. "
        + "A short description of this authentication method is stored under the key <code>"
        + "authMethodShortDesc </code>. " + "This information may be used by callers.</p>")
@Builder
@NoArgsConstructor
public class DenyingAuthenticator implements ClientCertificateAuthenticator, FirstAuthenticationStep, StealthSecondAuthenticationStep {

    /**
     *
     * Denies the authentication regardless of the given credentials.
     *
     * @param session not used
     * @param credentials not used
     * @return {@link AuthenticationFailed} always
     */
	@Override
	public AuthenticationFailed authenticate(AuthenticationSession session, Credential credentials) {
        // A new result is built on every call, so no data on it is carried over between attempts.
        AuthenticationFailed result = AuthenticationFailed.UNSPECIFIED.createResult();
        // The class-name value comes from authPluginClassContextValue, so the key written here and
        // that method always agree.
        result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
        result.addValueToContextData("authMethodShortDesc", "Denying authenticator.");
        // No concrete method is reported, because no credential is actually checked.
        result.setAuthenticationMethod(KnownAuthenticationMethods.UNSPECIFIED);
        // Callers that inspect factor info see a failed DENYING factor rather than having no
        // factor at all.
        return result.withAuthenticationFactorInfo(AuthenticationFactorInfo.failedFactorInfo(KnownAuthenticationFactor.DENYING));
	}

	/**
	 * @return the authPluginClassContextValue
	 */
	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.DENYING_AUTHENTICATOR;
	}

    @Override
    public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
        // A new empty session is handed out on each request; since authenticate ignores the
        // session, it carries nothing the denial depends on.
        return new EmptyAuthenticationSession();
    }

    @Override
    public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials, Optional<PersistentUser> userData) throws AuthenticatorException {
        // As a second step the user data is ignored, so even a user already found by an earlier
        // step is denied.
        return authenticate(session, credentials);
    }

    @Override
    public AuthenticationFailed getNextResultFromSimulation(AuthenticationSession session, Credential credentials, Optional<PersistentUser> userData) throws AuthenticatorException {
        // A simulated run returns the same failure as a real one, so simulation and live behaviour
        // cannot differ.
        return authenticate(session, credentials);
    }
}
