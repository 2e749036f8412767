/*
 * Exposes OATH one-time-password checking as an authenticator plugin, either counter-based HOTP or
 * time-based TOTP according to its plugin description, by passing the authentication calls to one
 * inner TokenAuthenticator. After configuration activation, configureInnerTokenAuthenticator wraps
 * the injected oathOtpSettings in an OathOtpTokenVerifier and installs it on that inner
 * authenticator. That step has to happen before authenticate, getNextResult or the simulation
 * method is used. The class keeps no per-login state of its own: sessions come from the inner
 * authenticator, and the only answer it gives itself is its context value.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.CredentialCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpTokenVerifier;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "OATH OTP Authenticator",
		description = "A HMAC based OTP (one time password) authenticator.<br/>" +
				"It can be used to verify counter based HOTP one time passwords (event-triggered, incrementing counter) or to verify time based TOTP one time passwords (draft standard). On the client side we tested it with 'Google Authenticator' which is available for Android, iPhone and Blackberry. " +
				"<p>Note: Does not support <code>getLatestUsedToken()</code>.</p>" +
				"<p>References:<br/>" +
				"HOTP RFC 4226 http://www.ietf.org/rfc/rfc4226.txt<br/>" +
				"TOTP http://www.ietf.org/id/draft-mraihi-totp-timebased-06.txt<br/>" +
				"</p>")
@PluginLicenseRestriction(moduleAffiliation = {OathOtpAuthenticator.MOBILE_OTP, "OathOtp"})
@SuppressWarnings({"squid:MaximumInheritanceDepth", "PMD.BooleanGetMethodName"})
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OathOtpAuthenticator implements CredentialCheckAuthenticator, StealthSecondAuthenticationStep {

    // Module affiliation named in the license restriction annotation on the class, next to the
    // literal second entry there.
    static final String MOBILE_OTP = "MobileOTP";
    @PluginProperty(description = "The OATH OTP settings.", optional = false, globalPluginReference = "globalOathOtpSettings")
    private OathOtpSettings oathOtpSettings;

    // The one inner authenticator shared by every call on this plugin instance; it gets its
    // verifier only in configureInnerTokenAuthenticator.
    private final TokenAuthenticator innerAuth = new TokenAuthenticator();

	@AfterConfigActivation
	void configureInnerTokenAuthenticator() {
		// A new verifier is built from whatever oathOtpSettings holds at this moment, so later
		// changes to that field are not seen until this method runs again.
		OathOtpTokenVerifier oathOtpTokenVerifier = new OathOtpTokenVerifier(oathOtpSettings);
		innerAuth.setTokenVerifier(oathOtpTokenVerifier);
	}

    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials) throws AuthenticatorException {
        return innerAuth.authenticate(session, credentials);
    }

	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.OATH_OTP_AUTHENTICATOR;
	}

	@Override
	public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials, Optional<PersistentUser> userData) throws AuthenticatorException {
		return innerAuth.getNextResult(session, credentials, userData);
	}

	@Override
	public AuthenticationFailed getNextResultFromSimulation(AuthenticationSession session, Credential credentials, Optional<PersistentUser> userData) throws AuthenticatorException {
		return innerAuth.getNextResultFromSimulation(session, credentials, userData);
	}

	@Override
	public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
		return innerAuth.getAuthenticationSession();
	}

	@Override
	public boolean hasSuitableCredential(String username) {
		return innerAuth.hasSuitableCredential(username);
	}

}
