/*
 * Simulates a two-step authenticator for tests, choosing every outcome by matching the username,
 * password or second-step response against fixed keywords. A caller first gets a session from
 * getAuthenticationSession, which registers it in the shared sessionPool. authenticate, and
 * getNextResult through it, reject any session not in the pool and use the session's step counter
 * to pick doStepOne or doStepTwo. addMetaDataToResponse then decorates whatever result comes back.
 * Results built through removeSessionAndCreateResponse drop the session from the pool, while
 * results that ask for another step move the DummySession to step 2 and keep it registered.
 */
package com.taldezo.iam.core.misc.impl.authen;

import static com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods.CLIENT_CERTIFICATE;
import static com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods.HW_OTP;
import static com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods.MTAN;
import static com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods.PASSWORD;
import static com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods.TAN;
import static com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods.USERNAME;
import static com.taldezo.iam.core.misc.authen.LogTypes.AUTHENTICATION_FAILED_SAT;
import static com.taldezo.iam.core.misc.authen.LogTypes.CHECK_CREDENTIAL_SAT;
import static com.taldezo.iam.core.misc.authen.LogTypes.LOGIN_SUCCESSFUL_SAT;
import static com.taldezo.iam.core.misc.authen.LogTypes.USER_INVALID_SAT;
import static com.taldezo.iam.core.misc.authen.LogTypes.USER_LOCKED_SAT;
import static com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo.factorInfo;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.authentication.factor.SimpleAuthenticationFactor;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.CredentialCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.ChallengeResponseCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.NewTokenRequestCredential;
import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedChallenge;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.authen.result.MatrixChallengeCoordinate;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.util.SeededSecureRandom;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

/**
 * State lives only in sessionPool and in the DummySession objects it holds, so one instance can
 * run several independent logins side by side. The code also accepts the password "1234", besides
 * the cases listed in this description.
 */
@Plugin(description = "Dummy authenticator expecting a credential with a username alone (<class>" + "UserCredential</class>) or a username and a password (<class>" + "UserPasswordCredential</class>) in the first authentication step." + " The reaction depends solely on the input " + "(username or password).<p>This plugin can be used for testing and "
		+ "MUST NOT BE USED PRODUCTIVELY.</p>" + " <p>Note that all comparisons are done case-insensitive, i.e. NOT regarding case.</p><p>" + " The responses are dependent on the credentials as follows: " + "<ul>"
		+ "  <li>User \"unknown\" is unknown.</li>" + "  <li>User \"ambiguous\" is ambiguous.</li>" + "  <li>User \"locked\" is a locked user.</li>" + "  <li>User \"invalid\" is an invalid user.</li>"
		+ "  <li>User \"unspec\" results in an unspecified authentication failure.</li>" + "  <li>User \"exception"
		+ "\" results in an authenticator exception being thrown.</li>" + "  <li>For user \"mtan\" no password is expected but a mtan code is required in the second step.</li>"
		+ "  <li>For user \"token\" no password is expected but a token is required in the second step.</li>" + "  <li>For user \"nexttoken"
		+ "\" no password is expected but the next token will be requested.</li>" + "  <li>For user \"index\" no password is expected but a index-token challenge (with 3 challenges) is sent in the second step.</li>" + "  <li>For user \""
		+ "index1\" no password is expected but a index-token challenge (with 1 challenge) is sent in the second step.</li>" + "  <li>For user \"matrix"
		+ "\" no password is expected but a matrix card challenge (with 3 challenges) is sent in the second step.</li>" + "  <li>For user \"matrix1"
		+ "\" no password is expected but a matrix card challenge (with 1 challenge) is sent in the second step.</li>" + "  <li>For user \"" + "smartcard" + "\" no password is expected but a string challenge is sent in the second step.</li>" + "  <li>For user \""
		+ "newpin" + "\" no password is expected but a new pin is required in the next step.</li>" + "  <li>For user \"unassigned\" the result is CREDENTIAL_NOT_ASSIGNED.</li>" + "  <li>All other users are valid users and a password is expected.</li>"
		+ "  <li>The password \"password\" is accepted and no further steps are required.</li>" + "  <li>The password \"step\" or \"pwstep"
		+ "\" is accepted and leads to password-required in the second step.</li>" + "  <li>The password \"mtan\" is accepted and leads to a mtan code required in the second step." + "</li> <li>The password \"token"
		+ "\" is accepted and leads to token-required in the second step. The last used token is 123456." + "</li>" + "  <li>The password \"nexttoken\" is accepted and leads to next-token-required in the next step. The last used token is 123456.</li>  <li>The password \"index"
		+ "\" is accepted and leads to an index-challenge (with 3 challenges) in the second step.</li> " + " <li>The password \"index1\" is accepted and leads to an index-challenge (with 1 challenge) in the second step.</li> "
		+ " <li>The password \"matrix\" is accepted and leads to a matrix-challenge (with 3 challenges) in the second step.</li>  <li>The password \"matrix1\" is accepted and leads to a matrix-challenge (with 1 challenge) in the second step.</li> "
		+ " <li>The password \"smartcard\" is accepted and leads to a string challenge in the second step.</li>  <li>The password \"newpin"
		+ "\" is accepted and leads to a new pin being required in the second step.</li>  <li>The password \"pwdchange\" or \"pwch\" is accepted but forces a password change.</li>  <li>The password \"usergotlocked"
		+ "\" is considered to be wrong AND the user-got-locked flag is set.</li>  <li>All other passwords are not accepted.</li>  <li>Any value containing the string \"accept\" or \"acpt\" will be accepted as token and as response to the index-challenge and the matrix challenge.</li> "
		+ " <li>Any value containing the string \"pwdchange\" or \"pwch\" accepts the response and leads to forced password change.</li> " + " <li>Any value containing the string \"mtan\" accepts the response and leads to requiring a mtan code.</li>  <li>Any value containing the string \"token\" accepts the response and leads to requiring a token.</li>  <li>Any value containing the string \"nexttoken\" accepts the response and leads to requiring a next token.</li>  <li>Any value containing the string \"matrix\" accepts the response and leads to a matrix challenge.</li> " + " <li>Any value containing the string \"newpin\" accepts the response and leads to requiring a new pin.</li>  <li>Any value containing the string \"index\" accepts the response and leads to an index challenge.</li>  <li>Any value containing the string \"unspec\" results in an unspecified authentication failure.</li> "
		+ " <li>Any value containing the string \"except\" results in an authenticator exception being thrown.</li>  <li>All other values are not accepted." + "</li> " + "</ul> " + "</p> " + "<p> If the authentication succeeds, the roles \"role1\" and \"role2\" are granted to the user."
		+ " </p> " + "<p>The plugin writes the canonical class name description of this plugin to the context " + "data container. The class name is stored under the key <code>authPluginClassName </code>. A short description of this authentication method is stored " + "under the key <code>authMethodShortDesc </code>. This information may "
		+ "be used by callers.</p>")
public class DummyTwoStepAuthenticator implements CredentialCheckAuthenticator {
	// Matched with equalsIgnoreCase against the whole username, in doStepOne and in
	// hasSuitableCredential.
	private static final String USER_UNSPEC = "unspec";
	private static final String USER_UNASSIGNED = "unassigned";
	private static final String USER_INVALID = "invalid";
	private static final String USER_LOCKED = "locked";
	private static final String USER_AMBIGUOUS = "ambiguous";
	private static final String USER_UNKNOWN = "unknown";
	// In step one these are compared to the whole password without regard to case. In step two the
	// same strings are searched for with case-sensitive contains.
	private static final String PASSWORD_USERGOTLOCKED = "usergotlocked";
	private static final String PASSWORD_PWSTEP = "pwstep";
	private static final String PASSWORD_STEP = "step";
	private static final String PASSWORD_PWCH = "pwch";
	private static final String PASSWORD_PWDCHANGE = "pwdchange";
	// Keywords that may appear as the username or the password in step one, and as substrings of
	// the response in step two. Because "token" is contained in "nexttoken", the order of the
	// step-two checks decides which one wins.
	private static final String AUTH_METHOD_PASSWORD = "password";
	// Step one needs the whole username to equal this. Step two only looks for its first six
	// characters, "except", inside the response.
	private static final String EXCEPTION = "exception";
	private static final String AUTH_METHOD_NEWPIN = "newpin";
	private static final String AUTH_METHOD_SMARTCARD = "smartcard";
	private static final String AUTH_METHOD_MATRIX1 = "matrix1";
	private static final String AUTH_METHOD_MATRIX = "matrix";
	private static final String AUTH_METHOD_INDEX1 = "index1";
	private static final String AUTH_METHOD_INDEX = "index";
	private static final String AUTH_METHOD_NEXTTOKEN = "nexttoken";
	private static final String AUTH_METHOD_TOKEN = "token";
	private static final String AUTH_METHOD_MTAN = "mtan";
	// Key under which addMetaDataToResponse stores instanceName. It is public so tests can read
	// the value back from a result's context data.
	public static final String INSTANCE_NAME_IN_RESULT_CONTEXT_DATA = "INSTANCE_NAME";
	// One generator shared by all instances. It is used only to pick challenge positions, so
	// outcomes never depend on it.
	private static final Random RANDOM = SeededSecureRandom.getInstance();

	// Sessions that have been issued and not yet removed. Membership is the only check
	// authenticate makes on a session. DummySession does not override equals, so the set compares
	// by identity.
	private final Set<AuthenticationSession> sessionPool;
	
	// May stay null, and is copied into context data even then.
	@StringProperty(description = "Used to distinguish one instance from another in unit tests.", optional = true)
	private String instanceName;

	// Draws each coordinate on its own, so repeats are possible. The column is a letter from 'A'
	// to 'J' and the row a string from "1" to "10". For example, draws of 3 and 6 give column "D"
	// and row "7". A count of 0 gives an empty array; a negative count throws
	// NegativeArraySizeException.
	private static MatrixChallengeCoordinate[] generateMatrixChallenges(int nofChallenges) {
		MatrixChallengeCoordinate[] ch = new MatrixChallengeCoordinate[nofChallenges];
		final int numberOfChars = 10;
		final int maxNumberOfIndices = 10;
		for (int i = 0; i < nofChallenges; i++) {
			ch[i] = new MatrixChallengeCoordinate("" + (char) ('A' + RANDOM.nextInt(numberOfChars)), "" + (RANDOM.nextInt(maxNumberOfIndices) + 1));
		}
		return ch;
	}

	// Each index lies in 1..100 and the indices may repeat; for example, a draw of 41 gives index
	// 42. The method is not static but uses only static state.
	private int[] generateIndexChallenges(int nofChallenges) {
		int[] indices = new int[nofChallenges];
		final int maxIndex = 100;
		for (int i = 0; i < nofChallenges; i++) {
			indices[i] = RANDOM.nextInt(maxIndex) + 1;
		}
		return indices;
	}

	/**
	 * c'tor to be called by plugin-loader.
	 */
	public DummyTwoStepAuthenticator() {
		// Starts with an empty pool; instanceName is not set here and so begins as null.
		this.sessionPool = new HashSet<>();
	}

	/**
	 * c'tor with given instance name, to be called manually in unit tests.
	 */
	DummyTwoStepAuthenticator(String name) {
		// this() must run first so the pool exists before the name is set.
		this();
		this.instanceName = name;
	}

	/**
	 * @see com.taldezo.iam.core.misc.authen.Authenticator#authenticate(AuthenticationSession,
	 *      com.taldezo.iam.core.misc.authen.credential.Credential)
	 */
	@Override
	public AuthenticationResult authenticate(AuthenticationSession session, final Credential credentials) throws AuthenticatorException {
		// Null credentials are rejected before the session lookup. A null session fails the
		// contains check just below and ends in AuthenticatorException.
		if (credentials == null) {
			throw new IllegalArgumentException("credentials null");
		}

		// Rejects sessions issued by another instance and sessions already removed by a final
		// result, so a finished session cannot be reused.
		if (!sessionPool.contains(session)) {
			throw new AuthenticatorException("DummyTwoStepAuthenticator could not find authentication session.");
		}
		// getAuthenticationSession only ever adds DummySession objects to the pool, which is the
		// type this adaptation expects.
		DummySession dummySession = Adapter.adapt(session).to(DummySession.class);

		// Metadata is added after the step has run, so it shows the session state that step left
		// behind, such as the step-two method chosen during step one.
		return addMetaDataToResponse(authenticateInternal(credentials, dummySession), dummySession);
	}

	private AuthenticationResult authenticateInternal(final Credential credentials, DummySession dummySession) throws AuthenticatorException {

		// Only proceedToStepTwo changes the step, and nothing resets it. Once a session reaches
		// step 2, every later call goes to doStepTwo until the session is removed.
		if (dummySession.getStep() == 1) {
			return doStepOne(credentials, dummySession);
		} else {
			return doStepTwo(credentials, dummySession);
		}
	}

	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.DUMMY_TWO_STEP_AUTHENTICATOR;
	}

	@Override
	public AuthenticationResult getNextResult(AuthenticationSession session, final Credential credentials, Optional<PersistentUser> userData) throws AuthenticatorException {
		// userData is ignored, so this behaves exactly like authenticate.
		return authenticate(session, credentials);
	}

	private AuthenticationResult doStepOne(final Credential credentials, DummySession mySession) throws AuthenticatorException {
		// Step-one input must be a UserCredential; any other type throws ClassCastException here.
		// A UserPasswordCredential passes through this same cast before its password is read.
		UserCredential userCreds = (UserCredential) credentials;
		String username = userCreds.getUserName();
		// Stored before any check, so createAuthentee and addMetaDataToResponse have the name even
		// when the step fails.
		mySession.setUsername(username);
		String password;
		if (credentials instanceof UserPasswordCredential) {
			UserPasswordCredential upwCreds = (UserPasswordCredential) credentials;
			password = upwCreds.getPassword();
		} else {
			// With no password, every equalsIgnoreCase(password) test below returns false, so only
			// username keywords can match.
			password = null;
		}
		// Order of checks: username-only failures first, then keywords on either the username or
		// the password, then the exception username, then password-only checks. For example, user
		// "locked" with password "password" still gets USER_LOCKED, and the session is removed.
		if (USER_UNKNOWN.equalsIgnoreCase(username)) {
			return removeSessionAndCreateResponse(mySession, USER_INVALID_SAT, "user not found", AuthenticationFailed.USER_NOT_FOUND.createResult());
		}
		if (USER_AMBIGUOUS.equalsIgnoreCase(username)) {
			return removeSessionAndCreateResponse(mySession, USER_INVALID_SAT, "username ambiguous", AuthenticationFailed.USER_AMBIGUOUS.createResult());
		}
		if (USER_LOCKED.equalsIgnoreCase(username)) {
			return removeSessionAndCreateResponse(mySession, USER_LOCKED_SAT, "user locked", AuthenticationFailed.USER_LOCKED.createResult());
		}
		if (USER_INVALID.equalsIgnoreCase(username)) {
			return removeSessionAndCreateResponse(mySession, USER_INVALID_SAT, "username invalid", AuthenticationFailed.USER_INVALID.createResult());
		}
		if (USER_UNASSIGNED.equalsIgnoreCase(username)) {
			return removeSessionAndCreateResponse(mySession, CHECK_CREDENTIAL_SAT, "credential not assigned", AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED.createResult());
		}
		// The factor info is attached here, and removeSessionAndCreateResponse then attaches
		// factor info again, with the result's own success flag.
		if (USER_UNSPEC.equalsIgnoreCase(username)) {
			AuthenticationFailed result = AuthenticationFailed.UNSPECIFIED //
					.createResult() //
					.withAuthenticationFactorInfo(factorInfo(new SimpleAuthenticationFactor("dummy"), false));
			return removeSessionAndCreateResponse(mySession, AUTHENTICATION_FAILED_SAT, "unspecified reason", result);
		}
		// MTAN and token both return TOKEN_REQUIRED. They differ only in the recorded method and
		// short description, and both carry "123456" as the last used token.
		if (AUTH_METHOD_MTAN.equalsIgnoreCase(username) || AUTH_METHOD_MTAN.equalsIgnoreCase(password)) {
			return proceedToStepTwoSetLastTokenAndCreateResponse(mySession, MTAN, "MTAN code", "mtan code required", AuthenticationFailedToken.TOKEN_REQUIRED.createResult(), "123456");
		}
		if (AUTH_METHOD_TOKEN.equalsIgnoreCase(username) || AUTH_METHOD_TOKEN.equalsIgnoreCase(password)) {
			return proceedToStepTwoSetLastTokenAndCreateResponse(mySession, HW_OTP, "OTP token", "token required", AuthenticationFailedToken.TOKEN_REQUIRED.createResult(), "123456");
		}
		if (AUTH_METHOD_NEXTTOKEN.equalsIgnoreCase(username) || AUTH_METHOD_NEXTTOKEN.equalsIgnoreCase(password)) {
			return proceedToStepTwoSetLastTokenAndCreateResponse(mySession, HW_OTP, "Otp token", "next token required", AuthenticationFailedToken.NEXT_TOKEN_REQUIRED.createResult(), "123456");
		}
		// "index" asks for three random indices and "index1" for one. Both carry the fixed token
		// identifier "123456789".
		if (AUTH_METHOD_INDEX.equalsIgnoreCase(username) || AUTH_METHOD_INDEX.equalsIgnoreCase(password)) {
			return proceedToStepTwoAndCreateResponse(mySession, TAN, "indexed TAN list", "index challenge", AuthenticationFailedChallenge.INDEX_CHALLENGE.createResult(generateIndexChallenges(3)).setTokenIdentifier("123456789"));
		}
		if (AUTH_METHOD_INDEX1.equalsIgnoreCase(username) || AUTH_METHOD_INDEX1.equalsIgnoreCase(password)) {
			return proceedToStepTwoAndCreateResponse(mySession, TAN, "indexed TAN list", "index challenge", AuthenticationFailedChallenge.INDEX_CHALLENGE.createResult(generateIndexChallenges(1)).setTokenIdentifier("123456789"));
		}
		// Like the index cases: three coordinates for "matrix", one for "matrix1".
		if (AUTH_METHOD_MATRIX.equalsIgnoreCase(username) || AUTH_METHOD_MATRIX.equalsIgnoreCase(password)) {
			return proceedToStepTwoAndCreateResponse(mySession, TAN, "matrix card", "matrix challenge", AuthenticationFailedChallenge.MATRIX_CHALLENGE.createResult(generateMatrixChallenges(3)).setTokenIdentifier("123456789"));
		}
		if (AUTH_METHOD_MATRIX1.equalsIgnoreCase(username) || AUTH_METHOD_MATRIX1.equalsIgnoreCase(password)) {
			return proceedToStepTwoAndCreateResponse(mySession, TAN, "matrix card", "matrix challenge", AuthenticationFailedChallenge.MATRIX_CHALLENGE.createResult(generateMatrixChallenges(1)).setTokenIdentifier("123456789"));
		}
		if (AUTH_METHOD_SMARTCARD.equalsIgnoreCase(username) || AUTH_METHOD_SMARTCARD.equalsIgnoreCase(password)) {
			return proceedToStepTwoAndCreateResponse(mySession, CLIENT_CERTIFICATE, "smart card/signature challenge", "certificate challenge", AuthenticationFailedChallenge.SIGNATURE_CHALLENGE
					.createResult("CHALLENGE").setTokenIdentifier("123456789"));
		}
		// New-PIN and smartcard results carry no last used token, because they go through the
		// two-argument helper, which passes null.
		if (AUTH_METHOD_NEWPIN.equalsIgnoreCase(username) || AUTH_METHOD_NEWPIN.equalsIgnoreCase(password)) {
			return proceedToStepTwoAndCreateResponse(mySession, HW_OTP, "Pin", "new pin required", AuthenticationFailedToken.NEW_PIN_REQUIRED.createResult());
		}
		// Checked after the keyword branches, so the username "exception" with the password
		// "token" moves to step two instead of throwing.
		if (EXCEPTION.equalsIgnoreCase(username)) {
			throw new AuthenticatorException("Exception generated for testing.");
		}
		// Success removes the session, logs the login and grants the fixed roles from
		// createAuthentee.
		if (AUTH_METHOD_PASSWORD.equalsIgnoreCase(password) || "1234".equals(password)) {
			AuthenteeImpl authentee = createAuthentee(mySession);
			return removeSessionAndCreateResponse(mySession, LOGIN_SUCCESSFUL_SAT, "authentication successful", new AuthenticationSuccessful(authentee));
		}
		// The session is neither removed nor advanced and no audit entry is written, so a further
		// call with the same session starts at step one again.
		if (PASSWORD_PWDCHANGE.equalsIgnoreCase(password) || PASSWORD_PWCH.equalsIgnoreCase(password)) {
			return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(createAuthentee(mySession));
		}
		if (PASSWORD_STEP.equalsIgnoreCase(password) || PASSWORD_PWSTEP.equalsIgnoreCase(password)) {
			return proceedToStepTwoAndCreateResponse(mySession, PASSWORD, "password", "password required", AuthenticationFailedPassword.PASSWORD_REQUIRED.createResult());
		}
		// The user-got-locked flag is set on a wrong-password result. The session stays in the
		// pool and nothing is logged.
		if (PASSWORD_USERGOTLOCKED.equalsIgnoreCase(password)) {
			AuthenticationFailed af = AuthenticationFailedPassword.PASSWORD_WRONG.createResult() //
					.withAuthenticationFactorInfo(factorInfo(new SimpleAuthenticationFactor("dummy"), false));
			af.setUserGotLocked();
			return af;
		}
		// A username-only credential with no keyword reaches this point. It gets PASSWORD_REQUIRED
		// while the session stays at step 1, so the caller can resend with a password.
		if (!(credentials instanceof UserPasswordCredential)) {
			return AuthenticationFailedPassword.PASSWORD_REQUIRED.createResult();
		}
		// Any other password is final: the session is removed and the failure logged.
		return removeSessionAndCreateResponse(mySession, AUTHENTICATION_FAILED_SAT, "password wrong", AuthenticationFailedPassword.PASSWORD_WRONG.createResult());
	}

	// Every successful or password-change result grants the same two role names to the session's
	// username.
	private AuthenteeImpl createAuthentee(DummySession mySession) {
		AuthenteeImpl authentee = new AuthenteeImpl(mySession.getUsername());
		authentee.addGrantedRoleName("role1");
		authentee.addGrantedRoleName("role2");
		return authentee;
	}

	private AuthenticationResult doStepTwo(final Credential credentials, DummySession mySession) throws AuthenticatorException {
		// Only challenge-response, token and password credentials supply a response. Any other
		// type leaves it null, fails every check below and ends in RESPONSE_WRONG with the session
		// removed.
		String response = null;
		if (credentials instanceof ChallengeResponseCredential) {
			response = ((ChallengeResponseCredential) credentials).getResponse();
		} else if (credentials instanceof NewTokenRequestCredential) {
			// A new-token request is answered at once, and the session stays at step 2.
			return AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
		} else {
			if (credentials instanceof TokenCredential) {
				response = ((TokenCredential) credentials).getToken();
			} else if (credentials instanceof PasswordCredential) {
				response = ((PasswordCredential) credentials).getPassword();
			}
		}
		// Step-two matching is case-sensitive and by substring. Accept is tested first, so
		// "tokenaccept" succeeds instead of asking for a token.
		if (response != null && (response.contains("accept") || response.contains("acpt"))) {
			AuthenteeImpl authentee = createAuthentee(mySession);
			return removeSessionAndCreateResponse(mySession, LOGIN_SUCCESSFUL_SAT, "authentication successful", new AuthenticationSuccessful(authentee));
		}
		// Asks for the password again and keeps the session.
		if (response != null && (response.contains("pwdwrong") || response.contains("pwwrong"))) {
			return AuthenticationFailedPassword.PASSWORD_WRONG_TRY_AGAIN.createResult();
		}
		if (response != null && response.contains(PASSWORD_USERGOTLOCKED)) {
			AuthenticationFailed af = AuthenticationFailedPassword.PASSWORD_WRONG.createResult();
			af.setUserGotLocked();
			return af;
		}
		if (response != null && (response.contains(PASSWORD_PWDCHANGE) || response.contains(PASSWORD_PWCH))) {
			return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(createAuthentee(mySession));
		}
		// Must come before the "nexttoken" and "token" checks, since "tokenwrong" contains
		// "token". "nexttokenwrong" also lands here.
		if (response != null && response.contains(AUTH_METHOD_TOKEN + "wrong")) {
			return AuthenticationFailedToken.TOKEN_WRONG.createResult();
		}
		// Placed before the plain "token" check because every "nexttoken" value contains "token".
		// For example, "nexttoken1" gives NEXT_TOKEN_REQUIRED, while "mytoken" gives
		// TOKEN_REQUIRED.
		if (response != null && response.contains(AUTH_METHOD_NEXTTOKEN)) {
			return AuthenticationFailedToken.NEXT_TOKEN_REQUIRED.createResult();
		}
		if (response != null && response.contains(AUTH_METHOD_TOKEN)) {
			return AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
		}
		// Step two always issues three coordinates here, whatever the step-one keyword was.
		if (response != null && response.contains(AUTH_METHOD_MATRIX)) {
			return AuthenticationFailedChallenge.MATRIX_CHALLENGE.createResult(generateMatrixChallenges(3)).setTokenIdentifier("123456789");
		}
		if (response != null && response.contains(AUTH_METHOD_NEWPIN)) {
			return AuthenticationFailedToken.NEW_PIN_REQUIRED.createResult();
		}
		// Also issues three indices; a response containing "index1" lands here too.
		if (response != null && response.contains(AUTH_METHOD_INDEX)) {
			return AuthenticationFailedChallenge.INDEX_CHALLENGE.createResult(generateIndexChallenges(3)).setTokenIdentifier("123456789");
		}
		// The first six characters give "except", so responses such as "exception" or
		// "exceptional" throw.
		if (response != null && response.contains(EXCEPTION.substring(0, 6))) {
			throw new AuthenticatorException("Exception generated for testing.");
		}
		// Logs the failure itself, but the session is not removed, unlike the final fallback.
		if (response != null && response.contains(USER_UNSPEC)) {
			AuditLogger.log(DummyTwoStepAuthenticator.class, AUTHENTICATION_FAILED_SAT, "unspecified reason");
			return AuthenticationFailed.UNSPECIFIED.createResult();
		}
		// Returns a fresh three-coordinate matrix challenge and keeps the session for another try.
		if (response != null && response.contains("retry")) {
			return AuthenticationFailedChallenge.RESPONSE_WRONG_MATRIX_CHALLENGE.createResult(generateMatrixChallenges(3));
		}
		// Any response matching no rule, including a null one, ends the login.
		return removeSessionAndCreateResponse(mySession, AUTHENTICATION_FAILED_SAT, "token wrong", AuthenticationFailedChallenge.RESPONSE_WRONG.createResult());
	}

	// Used for final outcomes: the session leaves the pool before logging, and the factor info's
	// success flag copies the result's own outcome.
	private AuthenticationResult removeSessionAndCreateResponse(DummySession mySession, ELogType logType, String logDescription, AuthenticationResult authenticationResult) {
		removeSession(mySession);
		AuditLogger.log(DummyTwoStepAuthenticator.class, logType, logDescription);
		return authenticationResult //
				.withAuthenticationFactorInfo(factorInfo(new SimpleAuthenticationFactor("dummy"), authenticationResult.authenticationSucceeded()));
	}

	// Passes null as the token, which the callee treats as "no last used token".
	private AuthenticationResult proceedToStepTwoAndCreateResponse(DummySession mySession, AuthenticationMethod authMethodParam, String authStepShortDesc, String logDescription,
			AuthenticationFailed authenticationFailed) {
		return proceedToStepTwoSetLastTokenAndCreateResponse(mySession, authMethodParam, authStepShortDesc, logDescription, authenticationFailed, null);
	}

	private AuthenticationResult proceedToStepTwoSetLastTokenAndCreateResponse(DummySession mySession, AuthenticationMethod authMethodParam, String authStepShortDesc, String logDescription,
			AuthenticationFailed authenticationFailed, String lastUsedToken) {
		// The step advances before the result is returned, which is why the next authenticate call
		// with this session goes to doStepTwo.
		mySession.proceedToStepTwo(authMethodParam, authStepShortDesc);
		// Both null and empty tokens leave the last used token unset.
		if (lastUsedToken != null && !lastUsedToken.isEmpty()) {
			authenticationFailed.setLastUsedToken(lastUsedToken);
		}
		// Intermediate results are logged as failed authentications, because the user is not yet
		// signed in.
		AuditLogger.log(DummyTwoStepAuthenticator.class, AUTHENTICATION_FAILED_SAT, logDescription);
		return authenticationFailed;
	}

	/**
	 * @param result
	 *            authentication result for which we want to add meta data to context data
	 * @return modified result
	 */
	private AuthenticationResult addMetaDataToResponse(AuthenticationResult result, DummySession authSession) {
		// Guards the contract: every result gets the class name, the instance name and factor
		// info.
		Objects.requireNonNull(result, "res must not be null");
		result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
		// authenticate always passes a session, but the null check lets the method run without
		// one.
		if (authSession != null) {
			// Examples: "username/password using DummyTwoStepAuthenticator" before any step
			// change, and "indexed TAN list using DummyTwoStepAuthenticator" after an index step.
			result.addValueToContextData("authMethodShortDesc", authSession.getLatestStepShortDesc() + " using DummyTwoStepAuthenticator");
			result.setAuthenticationMethod(authSession.getAuthenticationMethod());
		}
		result.addValueToContextData(DummyTwoStepAuthenticator.INSTANCE_NAME_IN_RESULT_CONTEXT_DATA, instanceName);
		// Failed results carry a user bean built from the session's username; the other two values
		// are left null.
		if (result instanceof AuthenticationFailed && authSession != null) {
			((AuthenticationFailed) result).setPersistentUser(new AuthUserBeanImpl(authSession.getUsername(), null, null));
		}
		// Fills factor info only on results that have none, such as those returned without
		// removeSessionAndCreateResponse.
		result.initializeAuthenticationFactorInfoIfNotSet();
		return result;
	}

	// Tolerates null. It uses the same lock as getAuthenticationSession so adds and removes do not
	// interleave.
	private void removeSession(final DummySession session) {
		if (session == null) {
			return;
		}
		synchronized (sessionPool) {
			sessionPool.remove(session);
		}
	}

	/**
	 * @see com.taldezo.iam.core.misc.authen.Authenticator#getAuthenticationSession()
	 */
	@Override
	public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
		// Each call creates and registers a new session. A session that never reaches a final
		// result stays in the pool.
		AuthenticationSession s = new DummySession();
		synchronized (sessionPool) {
			sessionPool.add(s);
		}
		return s;
	}

	@Override
	public boolean hasSuitableCredential(String username) {
		// Only these five usernames count as unsuitable; "locked" and "exception", for example,
		// return true. A null username matches none of them and also returns true.
		if (USER_UNKNOWN.equalsIgnoreCase(username)) {
			return false;
		}
		if (USER_AMBIGUOUS.equalsIgnoreCase(username)) {
			return false;
		}
		if (USER_INVALID.equalsIgnoreCase(username)) {
			return false;
		}
		if (USER_UNASSIGNED.equalsIgnoreCase(username)) {
			return false;
		}
		if (USER_UNSPEC.equalsIgnoreCase(username)) {
			return false;
		}
		return true;
	}

	// Plain mutable per-login state with no synchronization. It starts at step 1 with a combined
	// username-and-password method and the description "username/password".
	private static class DummySession implements AuthenticationSession {
		private int step = 1;
		private String username = null;
		private String latestStepShortDesc = "username/password";
		private AuthenticationMethod authMethod = new CombinedAuthenticationMethod(USERNAME, PASSWORD);

		public DummySession() {
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public int getStep() {
			return step;
		}

		/**
		 * One-way change. Calling it again only overwrites the description and the method.
		 */
		public void proceedToStepTwo(AuthenticationMethod authMethodParam, String authStepShortDesc) {
			step = 2;
			latestStepShortDesc = authStepShortDesc;
			authMethod = authMethodParam;
		}

		public AuthenticationMethod getAuthenticationMethod() {
			return authMethod;
		}

		public String getUsername() {
			return username;
		}

		public String getLatestStepShortDesc() {
			return latestStepShortDesc;
		}
	}

	@SuppressFBWarnings(justification = "generated code")
	public static DummyTwoStepAuthenticatorBuilder builder() {
		return new DummyTwoStepAuthenticatorBuilder();
	}

	@SuppressFBWarnings(justification = "generated code")
	public DummyTwoStepAuthenticator(Set<AuthenticationSession> sessionPool, String instanceName) {
		this.sessionPool = sessionPool;
		this.instanceName = instanceName;
	}

	@SuppressFBWarnings(justification = "generated code")
	public static class DummyTwoStepAuthenticatorBuilder {
		@SuppressFBWarnings(justification = "generated code")
		private Set<AuthenticationSession> sessionPool;
		@SuppressFBWarnings(justification = "generated code")
		private String instanceName;

		@SuppressFBWarnings(justification = "generated code")
		DummyTwoStepAuthenticatorBuilder() {
		}

		@SuppressFBWarnings(justification = "generated code")
		public DummyTwoStepAuthenticatorBuilder sessionPool(Set<AuthenticationSession> sessionPool) {
			this.sessionPool = sessionPool;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public DummyTwoStepAuthenticatorBuilder instanceName(String instanceName) {
			this.instanceName = instanceName;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public DummyTwoStepAuthenticator build() {
			return new DummyTwoStepAuthenticator(sessionPool, instanceName);
		}

		@Override
		@SuppressFBWarnings(justification = "generated code")
		public String toString() {
			// Includes the pool's contents through Set.toString.
			return "DummyTwoStepAuthenticator.DummyTwoStepAuthenticatorBuilder(sessionPool=" + sessionPool + ", instanceName=" + instanceName + ")";
		}
	}
}
