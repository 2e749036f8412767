/*
 * Wraps several second-step authenticators and, on each call, decides which one receives the
 * credential. A token, challenge response or password that fully matches a configured pattern
 * switches to that pattern's authenticator, with patterns checked in list order. Any other
 * credential goes to whichever authenticator is current, which starts as the default. Both
 * authenticate and getNextResult go through determineNextStep, which resolves the selector's own
 * Session and returns the target, the target's session and the credential to forward. Because that
 * Session holds the state between calls, callers must pass back the session from
 * getAuthenticationSession each time.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.ChallengeResponseCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.credential.UserCredentialImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Credential-based Authenticator Selector", description = "<p>An authenticator plugin that selects one of several "
		+ "authenticators (and/or contexts) depending on the credential provided in the first or any preceding authentication steps: "
		+ "The credential, i.e. the token or response to a challenge or the password, is compared against a list of regular expressions."
		+ " The first matching expression defines the authenticator plugin (and/or context) to use for the rest of the authentication"
		+ " process. If none matches, a default authenticator is used. </p><p>This plugin does not add or change data added to the "
		+ "authentication result but just passes on the results of the wrapped authenticator(s).</p><p>Example usage:<br/><ul>"
		+ " <li>Use the plugin as second authenticator after username and password have been provided.</li>"
		+ " <li>Configure it with an SmsAuthenticator as default authenticator and an EmailOtpAuthenticator used if the token"
		+ " matches \"email\"</li> <li>The user is then asked for an SMS code after successful password verification. If the user"
		+ " enters \"email\" as SMS code, an email is sent and the  user is asked for the OTP in the email.</li></ul></p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CredentialBasedAuthenticatorSelector implements Authenticator, SecondAuthenticationStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(CredentialBasedAuthenticatorSelector.class);

	/**
	 * Checked in list order, and the first full match wins, so a broad pattern placed early hides
	 * the ones after it. Must be non-null whenever a token, response or password arrives.
	 */
	@PluginListProperty(description = "Mappings between user name patterns and authenticator plugins.", optional = false)
	private List<CredentialBasedAuthenticatorSelectorMapping> mappings;

	/**
	 * Starts every new Session and stays active until a mapping matches. Its
	 * getAuthenticationSession is called when a Session is built, so it must be non-null.
	 */
	@PluginProperty(description = "The default authenticator plugin, i.e. the authenticator to be used when the credential data"
			+ " matches no pattern.", optional = false)
	private SecondAuthenticationStep defaultAuthenticator;

	/**
	 * On a match, the Session switches authenticator, which also replaces the target's session
	 * with a fresh one. The matching credential is then not forwarded: the target receives a
	 * UserCredentialImpl holding the remembered name, null if none was seen. Example: with mapping
	 * "email" and an SMS default, token "email" switches to the email authenticator. A later token
	 * "123456" matches nothing and reaches the email authenticator, because the switch persists in
	 * the Session.
	 */
	private NextStepState determineNextStep(AuthenticationSession authenticationSession, Credential credential)
			throws AuthenticatorException {

		Session session = getInternalSession(authenticationSession);

		var credSelectedAuthenticator = selectAuthenticator(credential);
		if (credSelectedAuthenticator != null) {
			LOG.info(LogTypes.SERVER_INFO_SYS,
					"Selected authenticator plugin by credential: \"" + credSelectedAuthenticator.getClass().getName() + "\".");
			session.setCurrentAuthenticator(credSelectedAuthenticator);
			return new NextStepState(credSelectedAuthenticator, session.getCurrentAuthenticatorsSession(),
					new UserCredentialImpl(session.getUsernameFromCredential()));
		}

		// Credential is not specific for this step => pass to current authenticator
		rememberUsernameFromCredential(credential, session);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Using current authenticator plugin \"" + session.getCurrentAuthenticator().getClass().getName() + "\"");
		}
		return new NextStepState(session.getCurrentAuthenticator(), session.getCurrentAuthenticatorsSession(), credential);
	}

	/**
	 * The name is stored only on the no-match path, so a credential that selects an authenticator
	 * never overwrites the remembered name.
	 */
	private void rememberUsernameFromCredential(Credential credential, Session session) {
		if (credential instanceof UserCredential) {
			session.saveUsernameFromCredential((UserCredential) credential);
		}
	}

	/**
	 * The chosen step is cast to Authenticator, so on this path the default and every mapped
	 * authenticator must also implement Authenticator, or a ClassCastException is thrown.
	 */
	@Override
	public AuthenticationResult authenticate(AuthenticationSession authenticationSession, Credential credentials)
			throws AuthenticatorException {
		final NextStepState nextStep = determineNextStep(authenticationSession, credentials);
		return ((Authenticator) nextStep.secondStep).authenticate(nextStep.authenticationSession, nextStep.credential);
	}

	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.CREDENTIAL_BASED_AUTHENTICATOR_SELECTOR;
	}

	@Override
	public AuthenticationResult getNextResult(AuthenticationSession authenticationSession, Credential credential,
			Optional<PersistentUser> user) throws AuthenticatorException {
		final NextStepState nextStep = determineNextStep(authenticationSession, credential);
		return nextStep.secondStep.getNextResult(nextStep.authenticationSession, nextStep.credential, user);
	}

	/**
	 * A null session yields a new Session starting at the default authenticator. A session of any
	 * other type is rejected, because the selection state can only live in this class's Session.
	 */
	private Session getInternalSession(AuthenticationSession authenticationSession) throws AuthenticatorException {

		if ((authenticationSession != null) && !(authenticationSession instanceof Session)) {
			throw new AuthenticatorException("The passed authentication session object has type \""
					+ authenticationSession.getClass().getName()
					+ "\" but this authenticator can process session it issued itself. These are of type \""
					+ Session.class.getName() + "\".");
		}

		return (authenticationSession == null) ? new Session(defaultAuthenticator) : (Session) authenticationSession;
	}

	/**
	 * Returns null when the credential type carries no data or no pattern matches;
	 * determineNextStep then keeps the current authenticator.
	 */
	private SecondAuthenticationStep selectAuthenticator(Credential credentials) {

		String credentialData;
		if (credentials instanceof TokenCredential) {
			credentialData = ((TokenCredential) credentials).getToken();
		} else if (credentials instanceof ChallengeResponseCredential) {
			credentialData = ((ChallengeResponseCredential) credentials).getResponse();
		} else if (credentials instanceof PasswordCredential) {
			credentialData = ((PasswordCredential) credentials).getPassword();
		} else {
			credentialData = null;
		}

		if (credentialData != null) {
			for (CredentialBasedAuthenticatorSelectorMapping m : mappings) {
				// matches() requires the whole string to match: pattern "email" accepts "email"
				// but not "my-email".
				if (m.getPattern().matcher(credentialData).matches()) {
					return m.getAuthenticator();
				}
			}
		}
		return null;
	}

	@Override
	public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
		return new Session(defaultAuthenticator);
	}

	/**
	 * Per-login state: the active authenticator, the session that authenticator issued, and the
	 * user name seen in an earlier credential.
	 */
	static class Session implements AuthenticationSession {

		private SecondAuthenticationStep currentAuthenticator;
		private AuthenticationSession currentAuthenticatorsSession;
		private String usernameFromCredential;

		public Session(SecondAuthenticationStep defaultAuthenticator) throws AuthenticatorException {
			this.currentAuthenticator = defaultAuthenticator;
			this.currentAuthenticatorsSession = defaultAuthenticator.getAuthenticationSession();
		}

		public void saveUsernameFromCredential(UserCredential credential) {
			this.usernameFromCredential = credential.getUserName();
		}

		/**
		 * Taking a fresh session from the new authenticator discards the previous authenticator's
		 * state. A null argument is rejected before any field changes.
		 */
		public void setCurrentAuthenticator(SecondAuthenticationStep currentAuthenticator) throws AuthenticatorException {
			this.currentAuthenticator = Objects.requireNonNull(currentAuthenticator);
			this.currentAuthenticatorsSession = currentAuthenticator.getAuthenticationSession();
		}

		public SecondAuthenticationStep getCurrentAuthenticator() {
			return currentAuthenticator;
		}

		public AuthenticationSession getCurrentAuthenticatorsSession() {
			return currentAuthenticatorsSession;
		}

		public String getUsernameFromCredential() {
			return usernameFromCredential;
		}
	}

	/**
	 * Holds what determineNextStep chose: the step to call, the session to give it and the
	 * credential to forward.
	 */
	@AllArgsConstructor
	private static class NextStepState {
		private final SecondAuthenticationStep secondStep;
		private final AuthenticationSession authenticationSession;
		private final Credential credential;
	}

}
