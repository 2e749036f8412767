package com.taldezo.iam.core.misc.impl.authen;

import static com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo.factorInfoFromDetail;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.CredentialCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.OtpCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.NewTokenRequestCredential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.UserTokenCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import jakarta.annotation.Nullable;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * The authenticator works in two steps. The first step mails a token to the user's address, and
 * later steps check the token or handle resend requests. All per-user state lives in
 * EmailOtpAuthenticatorSession.
 */
@Plugin(
		description = "<p>The <i>Email OTP Authenticator</i> is an authenticator plug-in designed for an additional authentication "
				+ "step and also suitable for <i>transaction verification</i>.</p>"
				+ "<p>The user receives an Email message containing a code. He has to provide this code for successful "
				+ "authentication.</p>"
				+ "<p>The message template used to form the messages sent to the user is taken from the credential object "
				+ "passed in the first step. If no such template is available (or if the property "
				+ "\"dont-use-credential-message\" is TRUE) the message template is taken from the configuration of "
				+ "this plugin (see property \"message-template\").</p><p><b>Note:</b> The <i>Email OTP "
				+ "Authenticator</i> should only be used as an additional step in an authentication process and not "
				+ "stand-alone.</p><p><b>Note:</b> Emails are neither confidential nor authentic in any way (i.e. the user "
				+ "cannot be sure that the email is really from Airlock IAM and Airlock IAM cannot be sure that the email is "
				+ "delivered to the correct user). This must be considered regarding security. This authenticator is not to "
				+ "be used for high-security applications!</p><p>The plugin writes the canonical class name description of "
				+ "this plugin to the context data container. The class name is stored under the key "
				+ "<code>authPluginClassName </code>. A short description of this authentication method is stored under the "
				+ "key <code>authMethodShortDesc </code>. This information may be used by callers.</p>")
@Groups(groupSequence = { "Basic Settings", "Security Settings" }, openGroups = "Basic Settings")
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class EmailOtpAuthenticator implements CredentialCheckAuthenticator, StealthSecondAuthenticationStep,
		OtpCheckAuthenticator {

	public static final String SECURITY_SETTINGS = "Security Settings";

	// The placeholder is matched case-sensitively, both in validation and in replacement.
	public static final String TOKEN_REPLACEMENT = "$TOKEN$"; //$NON-NLS-1$

	private static final ELogger LOG = ELoggerFactory.getLogger(EmailOtpAuthenticator.class);

	@PluginProperty(description = "Email service plugin. This defines what mail server is used for sending the email. It also defines the "
			+ "sender address and whether the email should be signed or not.", optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private EmailService emailService;

	@StringProperty(description = "Message template used to create the message text sent to the user. <p>"
			+ "<b>Note:</b> The template is used if no message template is available in the credential passed in the first "
			+ "authentication step or if the property \"dont-use-credential-message\" is set to TRUE.</p>"
			+ "<p>The email message contains only the token if no template specified at all.</p>"
			+ "<p>The string $TOKEN$ in the message template is mandatory and is replaced by the token. <br/>"
			+ "If the message text is HTML code, you must set the property \"message-template-is-html\" to true.</p>",
			optional = true, isMultiLineText = true, exampleValues = "<b>Authentication Code</b><p>In order to access our "
					+ "services, please provide the following security code: <code>$TOKEN$</code></p><b>Best Regards,<br/>"
					+ "Your Airlock IAM Server</b>",
			defaultValue = TOKEN_REPLACEMENT)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String messageTemplate;
	// Must equal the name of the template field, because the validator reads the value by this
	// name.
	private static final String MESSAGE_TEMPLATE_FIELD = "messageTemplate";

	@StringProperty(description = "The subject used in the email.", optional = false, exampleValues = "Security Code for Login")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String subject;

	@BooleanProperty(displayName = "Message Template Is HTML", description = "Set to true if the message template is HTML code.",
			optional = true, defaultValue = "true")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean messageTemplateIsHtml;

	@BooleanProperty(description = "If set to <code>true</code> the case of characters is ignored when checking tokens.",
			defaultValue = "false", optional = true)
	@GroupProperty(groupIdentifier = "Security Settings")
	private boolean ignoreTokenCase;

	// 0 disables resending entirely, and the limit counts requests, not successful sends.
	@IntegerProperty(description = "Maximum number of times a token may be retransmitted during one authentication process. Authentication is "
			+ "aborted if this limit is exceeded. Token retransmissions are disabled if this value is 0. Restricting this "
			+ "value to a small number prevents the abusive use of email delivery.", optional = true, defaultValue = 0,
			minValue = 0, exampleValues = { 0, 1, 3, 5 })
	@GroupProperty(groupIdentifier = "Security Settings")
	private int maxTokenRetransmissions;

	@BooleanProperty(description = "If token retransmissions are enabled this sets whether the same token code should be retransmitted or "
			+ "whether a new code should be generated for each retransmission. Setting this property to <code>true</code> "
			+ "is less secure but helps avoiding erroneous user input when the initial token code is received before its "
			+ "retransmission.", optional = true, defaultValue = "false")
	@GroupProperty(groupIdentifier = "Security Settings")
	private boolean retransmitSameToken;

	@PluginProperty(description = "Credential persister to load additional user data, in this case the email address of the specific "
			+ "user.", optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private CredentialPersister credentialPersister;

	// Bounded to 0..86,400,000 ms (24 hours). 0 means no expiry.
	@LongProperty(description = "The number of milliseconds a token is valid for. If the token is entered correctly but after its expiration, "
			+ "authentication will fail. (TOKEN_EXPIRED)."
			+ "<p>The value 0 (zero) disables this feature, i.e. tokens never expire (this is the default).</p>",
			defaultValue = 0L, minValue = 0L, maxValue = 24 * 60 * 60 * 1000, optional = true, exampleValues = { 0L, 60000L,
					600000L })
	@GroupProperty(groupIdentifier = "Security Settings")
	private long tokenValidityMillis;

	@IntegerProperty(description = "The number of times the user may enter a wrong token before the authentication process is aborted (and the "
			+ "token gets useless). If set to zero (the default), only one attempt is possible for each token. This is more "
			+ "secure but may increase costs (if sending a token is costly) and decrease usability.", minValue = 0,
			defaultValue = 0, optional = true, exampleValues = { 0, 3, 5 })
	@GroupProperty(groupIdentifier = "Security Settings")
	private int maxTokenRetries;

	@PluginProperty(description = "The string generator plugin which will generate the one time password token.",
			optional = true, defaultValue = ExtendedStringGenerator.class)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SecretStringGenerator tokenGenerator;

	@ConfigurationValidator
	public static void assureTokenReplacementInMessageTemplate(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment valenv) throws ConfigurationException {
		String messageTemplate = StringPropertyValueReader.effectiveStringConfigValue(config, MESSAGE_TEMPLATE_FIELD, env, context);
		// The validator rejects any configuration whose effective template lacks the placeholder,
		// so a sent message always contains the token. The match is case-sensitive.
		if (!Strings.CS.contains(messageTemplate, TOKEN_REPLACEMENT)) {
			throw new PropertyConstraintViolationException(MESSAGE_TEMPLATE_FIELD, config, env, context,
					"The email message template does not contain the token replacement \"$TOKEN$\"."); //$NON-NLS-1$
		}
	}

	/**
	 * Authenticate. This method initiates the transmission of a new token.
	 * @param session
	 *            The current session object, previously returned by {@link #getAuthenticationSession()}.
	 * @param userIdHint
	 *            The email address of the user to be authenticated.
	 * @return A result object determining the result of the first authentication step.
	 * @exception AuthenticatorException
	 *                Authenticator technical exception result
	 */
	public AuthenticationResult authenticate(AuthenticationSession session, String userIdHint) throws AuthenticatorException {
		EmailOtpAuthenticatorSession authenticatorSession = this.castSession(session);

		// Blank input is rejected before parsing, so it gets its own error message.
		assureEmailAddress(userIdHint);

		// An unparsable hint is a technical error on this path, whereas an unparsable stored
		// address yields CREDENTIAL_NOT_ASSIGNED.
		InternetAddress emailAddress = parseEmailAddress(userIdHint)
				.orElseThrow(() -> new AuthenticatorException("Invalid email address")); //$NON-NLS-1$

		// generate the first OTP token
		Otp token = createToken();

		// send token by email and update session data
		String emailMessage = getMessageToSend(token);
		// Session data is filled in before sending. If sending fails, the session already holds
		// the new token and address.
		authenticatorSession.setUsername(userIdHint);
		authenticatorSession.setEmailAddress(emailAddress);
		authenticatorSession.setToken(token);
		authenticatorSession.setTokenValidUntil(tokenValidityMillis == 0L ? Long.MAX_VALUE
				: System.currentTimeMillis() + tokenValidityMillis);
		this.sendEmailChallenge(authenticatorSession, emailMessage);

		return addAuthResultMetaData(AuthenticationFailedToken.TOKEN_REQUIRED.createResult());
	}

	private void assureEmailAddress(String userIdHint) throws AuthenticatorException {
		if (StringUtils.isBlank(userIdHint)) {
			throw new AuthenticatorException("Email address null"); //$NON-NLS-1$
		}

	}

	// Null results pass through unchanged. Otherwise the class-name and short-description context
	// keys named in the plugin description are added, and the method is set to EMAIL.
	private <T extends AuthenticationResult> T addAuthResultMetaData(T result) {
		if (result != null) {
			result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue()); //$NON-NLS-1$
			result.addValueToContextData("authMethodShortDesc", "Email OTP"); //$NON-NLS-1$ //$NON-NLS-2$
			result.initializeAuthenticationFactorInfoIfNotSet();
			result.setAuthenticationMethod(KnownAuthenticationMethods.EMAIL);
		}
		return result;
	}

	private static Optional<InternetAddress> parseEmailAddress(String addrAsString) {
		try {
			// A parse failure is logged and turned into an empty result. Callers decide whether
			// that is an error or a failed authentication.
			return Optional.of(new InternetAddress(addrAsString));
		} catch (AddressException e) {
			LOG.info("Error parsing email address \"" + addrAsString + "\" for user" //$NON-NLS-1$ //$NON-NLS-2$
					+ " (" + e.getMessage() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
			return Optional.empty();
		}
	}

	// The email goes to the single address stored in the session, with no CC or BCC. The audit
	// entry is written only after the service accepts the email.
	private void sendEmailChallenge(EmailOtpAuthenticatorSession session, String message) throws AuthenticatorException {
		InternetAddress recipient = session.getEmailAddress();

		// send the email.
		try {
			emailService.sendEmail(List.of(recipient), List.of(), List.of(), subject, message, messageTemplateIsHtml);
			AuditLogger.log(LogTypes.CHECK_CREDENTIAL_SAT,
					"Sent email challenge for user \"" + session.getUsername() + "\" to address \"" //$NON-NLS-1$ //$NON-NLS-2$
							+ recipient.getAddress() + "\". Expecting response."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (EmailServiceException ese) {
			// Service failures are logged at debug level and rethrown as a technical error, not
			// returned as a failed result.
			LOG.debug("Error sending email for user \"" + session.getUsername() + "\" to address \"" //$NON-NLS-1$ //$NON-NLS-2$
					+ recipient.getAddress() + "\" (" + ese.getMessage() + ")", ese); //$NON-NLS-1$ //$NON-NLS-2$
			throw new AuthenticatorException("Error sending email for user \"" + session.getUsername() //$NON-NLS-1$
					+ " (" + ese.getMessage() + ")", ese); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Generates the email message text to send by replacing the token placeholder in the message template.
	 * @param token
	 *            the token to send to the user
	 * @return A message string to send to the user.
	 */
	private String getMessageToSend(Otp token) {
		Objects.requireNonNull(token, "token must not be null"); //$NON-NLS-1$
		// Every occurrence of the placeholder is replaced, case-sensitively. With the default
		// template, the message is just the raw token.
		return Strings.CS.replace(messageTemplate, TOKEN_REPLACEMENT, token.rawValue());
	}

	/**
	 * Authenticate. Sends a token in the first step and checks the token from the user in further steps.
	 * @param session
	 *            The current session object, previously returned by {@link #getAuthenticationSession()}.
	 * @param credentials
	 *            The credential entered by the user.
	 * @return The check result.
	 * @exception AuthenticatorException
	 *                Authenticator technical exception result
	 */
	@Override
	public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials)
			throws AuthenticatorException {
		EmailOtpAuthenticatorSession authenticatorSession = this.castSession(session);

		assureCredentialPresent(credentials);

		// The session flag, not the credential type, decides whether a challenge is sent or a
		// response is checked.
		if (authenticatorSession.isFirstStep()) {
			return addAuthResultMetaData(sendChallengeToUserByEmailAndAskForResponse(credentials, authenticatorSession));
		}
		return addAuthResultMetaData(checkTokenResponse(credentials, authenticatorSession));
	}

	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.EMAIL_OTP_AUTHENTICATOR;
	}

	/**
	 * Do the second step of the authentication i.e. check token response from client.
	 * @param credentials
	 *            credentials used for authentication
	 * @param session
	 *            the current session
	 * @return an authentication result which reflects the checked user challenge.
	 * @throws AuthenticatorException
	 *             in case of an authenticator failure
	 */
	private AuthenticationResult checkTokenResponse(Credential credentials, EmailOtpAuthenticatorSession session)
			throws AuthenticatorException {
		UnverifiedOtp token;

		// In later steps the token may arrive as a TokenCredential or as the password of a
		// UserPasswordCredential. Any other type is a technical error, not a failed
		// authentication.
		if (!(credentials instanceof TokenCredential) && !(credentials instanceof UserPasswordCredential)) {
			throw new AuthenticatorException(
					"Credentials object in second or further step has wrong type. Expected type: " //$NON-NLS-1$
							+ TokenCredential.class.getName() + " (or" + UserTokenCredential.class.getName() //$NON-NLS-1$
							+ "); got credential of type " + credentials.getClass().getName()); //$NON-NLS-1$
		}

		// A resend request is recognised before any token is read from the credential.
		if (credentials instanceof NewTokenRequestCredential) {
			return this.handleResendTokenRequest(session, false);
		}

		if (credentials instanceof TokenCredential) {
			token = UnverifiedOtp.unverifiedOtp(((TokenCredential) credentials).getToken());
		} else {
			token = UnverifiedOtp.unverifiedOtp(((UserPasswordCredential) credentials).getPassword());
		}

		// Expiry is checked before the value is compared, so a correct but late token fails. An
		// expired attempt does not raise the tries counter.
		if (isTokenExpired(session)) {
			// An expired token fails regardless of its value.
			AuditLogger.log(LogTypes.CHECK_CREDENTIAL_SAT, "Token for user \"" + session.getUsername() //$NON-NLS-1$
					+ "\" has expired. Authentication step fails."); //$NON-NLS-1$
			// An expired token is reported with the factor marked unverified.
			return AuthenticationFailedToken.TOKEN_EXPIRED.createResult().withAuthenticationFactorInfo(
					factorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_EMAIL, false));
		}

		AuthenticationResult result = isTokenFromUserEqualToSentToken(session, token, ignoreTokenCase);

		// The OTP_EMAIL factor is reported as verified only when the comparison succeeded.
		boolean tokenCorrect = result.authenticationSucceeded();
		return result.withAuthenticationFactorInfo(
				factorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_EMAIL, tokenCorrect));
	}

	/**
	 * Compares the User-Input to the generated challenge sent by e-mail. The comparing method depends on the ignoreCase
	 * attribute.
	 * @param session
	 *            The session holds the generated challenge
	 * @param userTokenResp
	 *            the user response to the challenge
	 * @param ignoreCase
	 *            if although case differences should be ignored
	 * @return a successful result if the response from the user (token) matches, a failure result otherwise
	 */
	private AuthenticationResult isTokenFromUserEqualToSentToken(EmailOtpAuthenticatorSession session,
			UnverifiedOtp userTokenResp, boolean ignoreCase) {
		Otp sessionToken = session.getToken();
		// The strategy is chosen from ignoreTokenCase, so both sides are compared
		// case-insensitively only when that flag is set.
		boolean tokenCorrect = OtpEqualityStrategy.equalityStrategy(ignoreCase).equals(sessionToken, userTokenResp);

		if (!tokenCorrect) {
			session.increaseNumberOfTries();
			// The counter is raised before the comparison, so maxTokenRetries is the number of
			// extra attempts. With 0, the first wrong entry gives TOKEN_WRONG. With 3, wrong
			// entries one to three give TOKEN_WRONG_TRY_AGAIN and the fourth gives TOKEN_WRONG.
			if (session.getNumberOfTries() > maxTokenRetries) {
				return AuthenticationFailedToken.TOKEN_WRONG.createResult();
			}
			return AuthenticationFailedToken.TOKEN_WRONG_TRY_AGAIN.createResult();
		}
		return new AuthenticationSuccessful(new AuthenteeImpl(session.getUsername()));
	}

	/**
	 * The user has requested to resend the existing token or generate and resend a new one. Resend the specified token
	 * or generate a new one (depending on the configuration) and return the token required result to inform the client
	 * that a new token was sent.
	 * @param session
	 *            The current session object.
	 * @param simulate
	 *            true iff the answer should be simulated, i.e. no token is generated and no email is sent.
	 * @return The result of this method.
	 * @throws AuthenticatorException
	 *             A problem occurred during retrieving a new token.
	 */
	private AuthenticationFailedToken handleResendTokenRequest(EmailOtpAuthenticatorSession session, boolean simulate)
			throws AuthenticatorException {

		// Every request counts, including refused ones. With maxTokenRetransmissions 2, requests
		// one and two are served and the third is refused. With 0, every request is refused.
		session.setNumberOfRetransmissions(session.getNumberOfRetransmissions() + 1);

		if ((maxTokenRetransmissions == 0) || (session.getNumberOfRetransmissions() > maxTokenRetransmissions)) {
			return AuthenticationFailedToken.NEW_TOKEN_REQUEST_REFUSED.createResult()
					.withAuthenticationFactorInfo(factorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_EMAIL, false));
		}

		// The simulated path only returns after the same limit check, so a simulated request is
		// refused exactly when a real one would be. It generates no token and sends no email.
		if (simulate) {
			return AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
		}

		// Generate a new token or send the old one if so configured.
		Otp token;
		// Reusing the session token keeps the code the user may already have received valid.
		// Otherwise a new token replaces it, and the earlier one no longer matches.
		if (retransmitSameToken) {
			token = session.getToken();
		} else {
			// Generate a new token.
			token = createToken();
			session.setToken(token);
		}

		// Resending restarts the validity window even when the old token is reused. A value of 0
		// maps to Long.MAX_VALUE so isTokenExpired never fires. For example, 600000 gives now plus
		// ten minutes. The property caps the value at 86,400,000 ms, so the sum cannot overflow.
		session.setTokenValidUntil(tokenValidityMillis == 0L ? Long.MAX_VALUE : System.currentTimeMillis() + tokenValidityMillis);

		String emailMsg = getMessageToSend(token);
		sendEmailChallenge(session, emailMsg);
		return AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
	}

	/**
	 * Ask the user for a token without sending an email.
	 * @param credentials
	 *            the credentials from the user
	 * @param session
	 *            the session from the authentication process
	 * @return the failure result of this method (always a token is required)
	 * @throws AuthenticatorException
	 *             if any problem occurred
	 */
	private AuthenticationFailed askForTokenSendNoEmail(Credential credentials, EmailOtpAuthenticatorSession session)
			throws AuthenticatorException {

		// Only the user name is taken from the credential. The address lookup and email are
		// skipped in simulation.
		UserCredential uc = asUserCredential(credentials);
		String userName = uc.getUserName();

		session.setUsername(userName);
		// No address is stored in simulation, so the step has to be advanced explicitly. Otherwise
		// every later call would repeat the first step.
		session.proceedToSecondStep();
		return AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
	}

	/**
	 * Retrieve the persistent credential object, generate a token and send it via email through the injected email
	 * service.
	 * @param credentials
	 *            the credentials which was entered in the first step
	 * @param session
	 *            the current session of the authentication process
	 * @return the failure result of the authentication process.
	 * @throws AuthenticatorException
	 *             in case of any failure
	 */
	private AuthenticationResult sendChallengeToUserByEmailAndAskForResponse(Credential credentials,
			EmailOtpAuthenticatorSession session) throws AuthenticatorException {

		UserCredential uc = asUserCredential(credentials);
		String userName = uc.getUserName();
		session.setUsername(userName);

		// Retrieve the email address of the user from the persistent Credential Bean
		Optional<AuthenticationFailed> failedResultForUser = storeUsersEmailAddressInSession(session, userName);
		if (failedResultForUser.isPresent()) {
			return failedResultForUser.get();
		}
		// generate a new token and send an email to the user
		sendTokenByEmail(session);

		// If token expiration was configured set the point in time when the token becomes invalid.
		session.setTokenValidUntil(tokenValidityMillis == 0L ? Long.MAX_VALUE
				: System.currentTimeMillis() + tokenValidityMillis);

		return AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
	}

	private void sendTokenByEmail(EmailOtpAuthenticatorSession session) throws AuthenticatorException {
		String emailMsg = createEmailMessage(session);
		this.sendEmailChallenge(session, emailMsg);
	}

	private String createEmailMessage(EmailOtpAuthenticatorSession session) {
		// The token is generated and the message built before the session is updated, so a failing
		// generator leaves the session token unchanged.
		Otp token = createToken();
		String emailMsg = getMessageToSend(token);
		session.setToken(token);
		return emailMsg;
	}

	/**
	 * Retrieve the stored email address of the given user store it in the session.
	 * @param session
	 *            the session of the current authentication process.
	 * @param userName
	 *            the name of the user
	 * @return a failure result, or empty if the email address was stored in the session.
	 * @throws AuthenticatorException
	 *             in case of any failure.
	 */
	private Optional<AuthenticationFailed> storeUsersEmailAddressInSession(EmailOtpAuthenticatorSession session,
			String userName) throws AuthenticatorException {
		try {
			CredentialBean credentialBean = credentialPersister.getPersistentCredentialByUsername(userName);

			// Check the validity of the user account.
			if (!credentialBean.isActive()) {
				AuditLogger.log(LogTypes.AUTHENTICATION_FAILED_SAT, "Credential Bean object is not active."); //$NON-NLS-1$
				return Optional.of(AuthenticationFailed.CREDENTIAL_INACTIVE.createResult());
			}

			if (!credentialBean.hasCurrentData()) {
				return createCredentialNotAssignedResult();
			}

			// Retrieve the email address which was previously stored
			CredentialData credData = credentialBean.getCurrent();
			// Credential data may be stored as text or as bytes. Bytes are decoded with the
			// platform default charset before parsing.
			String emailAddressString = credData.getEncoding() == CredentialBean.CredentialDataEncoding.STRING
					? credData.getStringData()
					: new String(credData.getBinaryData(), Charset.defaultCharset());
			Optional<InternetAddress> emailAddress = parseEmailAddress(emailAddressString);
			// A stored value that does not parse as an address is treated like missing data, not
			// as a technical error.
			if (emailAddress.isEmpty()) {
				return createCredentialNotAssignedResult();
			}
			session.setEmailAddress(emailAddress.get());
			return Optional.empty();
		} catch (NotUniqueException e) {
			throw new AuthenticatorException("User id \"" + userName + "\" not unique while searching credential bean.", e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NotFoundException e) {
			throw new AuthenticatorException("Credential bean for user id \"" + userName + "\" not found.", e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (PersisterException pe) {
			throw new AuthenticatorException("Exception in credential persister " //$NON-NLS-1$
					+ credentialPersister.getClass().getName() + " while looking up credential bean for user \"" //$NON-NLS-1$
					+ userName + "\" (" + pe.getMessage() + ")", pe); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private Optional<AuthenticationFailed> createCredentialNotAssignedResult() {
		return Optional.of(AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED.createResult());
	}

	// Any credential type other than UserCredential or its subclasses is a technical error in the
	// first step.
	private UserCredential asUserCredential(Credential credentials) throws AuthenticatorException {
		if (!(credentials instanceof UserCredential)) {
			throw new AuthenticatorException("Credentials object in FIRST step has wrong type. Expected type: " //$NON-NLS-1$
					+ UserCredential.class.getName() + " or a subclass of it. Got credential of type " //$NON-NLS-1$
					+ credentials.getClass().getName());
		}
		return (UserCredential) credentials;
	}

	private void assureCredentialPresent(Credential credentials) throws AuthenticatorException {
		if (credentials == null) {
			throw new AuthenticatorException("Credentials null"); //$NON-NLS-1$
		}
	}

	// Null or foreign sessions are technical errors, so every entry point can assume this session
	// type.
	private EmailOtpAuthenticatorSession castSession(AuthenticationSession session) throws AuthenticatorException {
		if (session == null) {
			throw new AuthenticatorException("Authentication session null"); //$NON-NLS-1$
		}

		if (!(session instanceof EmailOtpAuthenticatorSession)) {
			throw new AuthenticatorException("Authentication session has wrong type. Expected type: " //$NON-NLS-1$
					+ EmailOtpAuthenticatorSession.class.getName() + "; got session of type " //$NON-NLS-1$
					+ session.getClass().getName());
		}
		return (EmailOtpAuthenticatorSession) session;
	}

	/**
	 * Checks if the time limit for transmitting the token is over.
	 * @param authenticatorSession
	 *            the current session of the user
	 * @return <code>true</code> if the token is expired, <code>false</code> if the time limit is not set or the token
	 *         is not expired.
	 */
	private boolean isTokenExpired(EmailOtpAuthenticatorSession authenticatorSession) {
		// validUntil = Long.MAX_VALUE if token is valid always.
		return System.currentTimeMillis() > authenticatorSession.getTokenValidUntil();
	}

	private Otp createToken() {
		// The raw string from the configured generator becomes the OTP that is both mailed and
		// stored in the session.
		String rawValue = tokenGenerator.createString(null);
		return Otp.otp(rawValue);
	}

	/**
	 * Creates and returns an authentication session object.
	 * @return the authentication session.
	 * @throws AuthenticatorException
	 *             if creating the session fails
	 */
	@Override
	public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
		return new EmailOtpAuthenticatorSession();
	}

	/**
	 * Sets whether the same token is retransmitted.
	 * @param retransmitSameToken
	 *            <code>true</code> if the same token should be retransmitted.
	 */
	void setRetransmitSameToken(boolean retransmitSameToken) {
		// Package-private, so it is reachable only from this package.
		this.retransmitSameToken = retransmitSameToken;
	}

	@Override
	public boolean hasSuitableCredential(String username) {
		try {
			CredentialBean credentialBean = credentialPersister.getPersistentCredentialByUsername(username);
			// True only when the user has current credential data. Persister exceptions are logged
			// and reported as false.
			return credentialBean.hasCurrentData();
		} catch (PersisterException e) {
			LOG.warn(com.taldezo.iam.elog.api.LogTypes.CONFIGURATION_ERROR,
					"EmailOTPAuthenticator: Problem loading credentials for user: " + username, e); //$NON-NLS-1$
			return false;
		}
	}

	@Override
	public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials,
			Optional<PersistentUser> userData) throws AuthenticatorException {
		// The user data is not used. The real path works only from the session and the credential.
		return authenticate(session, credentials);
	}

	@Override
	public AuthenticationFailed getNextResultFromSimulation(AuthenticationSession session, Credential credentials,
			Optional<PersistentUser> userData) throws AuthenticatorException {
		// Mirrors authenticate(session, credentials) but never sends email or compares a token.
		EmailOtpAuthenticatorSession authenticatorSession = this.castSession(session);

		assureCredentialPresent(credentials);

		if (authenticatorSession.isFirstStep()) {
			return addAuthResultMetaData(askForTokenSendNoEmail(credentials, authenticatorSession));
		}
		if (credentials instanceof NewTokenRequestCredential) {
			return addAuthResultMetaData(handleResendTokenRequest(authenticatorSession, true));
		}

		// A simulated token check always fails.
		authenticatorSession.increaseNumberOfTries();
		AuthenticationFailedToken result;
		if (authenticatorSession.getNumberOfTries() > maxTokenRetries) {
			result = AuthenticationFailedToken.TOKEN_WRONG.createResult()
					.withAuthenticationFactorInfo(factorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_EMAIL, false));
		} else {
			result = AuthenticationFailedToken.TOKEN_WRONG_TRY_AGAIN.createResult();
		}
		return addAuthResultMetaData(result);
	}

	/**
	 * Implementation of the {@link AuthenticationSession} interface for this authenticator implementation.
	 */
	@NoArgsConstructor
	@AllArgsConstructor(access = lombok.AccessLevel.PRIVATE)
	public static class EmailOtpAuthenticatorSession implements AuthenticationSession, Mapifiable {
		/**
		 * The map keys below are shared by mapify and demapify, so changing one changes what
		 * stored sessions can be read.
		 */
		private static final String USERNAME_KEY = "username";
		private static final String FIRST_STEP_KEY = "first";
		private static final String ADDRESS_KEY = "address";
		private static final String TOKEN_KEY = "token";
		private static final String VALID_UNTIL_KEY = "valid";
		private static final String TRIES_KEY = "tries";
		private static final String RESENDS_KEY = "resends";

		@Nullable
		private String username;
		/**
		 * New sessions start in the first step.
		 */
		private boolean isFirstStep = true;
		@Nullable
		private InternetAddress emailAddress;
		@Nullable
		private Otp token;
		/**
		 * Until a deadline is set, the token never expires.
		 */
		private long tokenValidUntil = Long.MAX_VALUE;
		// number of wrong token entries within this session
		private int numberOfTries;
		// number of token retransmission requests within this session
		private int numberOfRetransmissions;

		public void setEmailAddress(InternetAddress emailAddress) {
			this.emailAddress = emailAddress;
			// Storing an address also ends the first step, so the next call on this session goes
			// to the token check. Both the email-hint path and the persisted-address path rely on
			// this instead of calling proceedToSecondStep.
			this.isFirstStep = false;
		}

		public void proceedToSecondStep() {
			this.isFirstStep = false;
		}

		public void increaseNumberOfTries() {
			this.numberOfTries++;
		}

		/**
		 * Reads the plain address of the stored recipient.
		 */
		public String getEmailAddressAsString() {
			return emailAddress.getAddress();
		}

		@Nullable
		public String getUsername() {
			return this.username;
		}

		public void setUsername(@Nullable String username) {
			this.username = username;
		}

		public boolean isFirstStep() {
			return this.isFirstStep;
		}

		@Nullable
		public InternetAddress getEmailAddress() {
			return this.emailAddress;
		}

		@Nullable
		public Otp getToken() {
			return this.token;
		}

		public void setToken(@Nullable Otp token) {
			this.token = token;
		}

		public long getTokenValidUntil() {
			return this.tokenValidUntil;
		}

		public void setTokenValidUntil(long tokenValidUntil) {
			this.tokenValidUntil = tokenValidUntil;
		}

		public int getNumberOfTries() {
			return this.numberOfTries;
		}

		public void setNumberOfTries(int numberOfTries) {
			this.numberOfTries = numberOfTries;
		}

		public int getNumberOfRetransmissions() {
			return this.numberOfRetransmissions;
		}

		public void setNumberOfRetransmissions(int numberOfRetransmissions) {
			this.numberOfRetransmissions = numberOfRetransmissions;
		}

		@Override
		public MapifiedValues mapify() {
			// Null optional fields are left out of the map. The address is stored as its plain
			// address string and the token as its raw value. demapify restores both by parsing.
			return MapifiedValuesBuilder.mapifiedValues()
					.putIfPresent(USERNAME_KEY, Optional.ofNullable(username))
					.put(FIRST_STEP_KEY, isFirstStep)
					.putIfPresent(ADDRESS_KEY, Optional.ofNullable(emailAddress).map(InternetAddress::getAddress))
					.putIfPresent(TOKEN_KEY, Optional.ofNullable(token).map(Otp::rawValue))
					.put(VALID_UNTIL_KEY, tokenValidUntil)
					.put(TRIES_KEY, numberOfTries)
					.put(RESENDS_KEY, numberOfRetransmissions)
					.build();
		}

		public static EmailOtpAuthenticatorSession demapify(MapifiedValues values) {
			// Arguments go to the private all-args constructor in field declaration order
			// (username, first-step flag, address, token, valid-until, tries, resends), so
			// reordering or adding instance fields must be mirrored here. Absent optional keys
			// become null. A stored address that no longer parses also becomes null. The
			// first-step, tries and resends keys must be present, because their casts are unboxed.
			return new EmailOtpAuthenticatorSession(values.<String>getOptional(USERNAME_KEY).orElse(null),
					(Boolean) values.get(FIRST_STEP_KEY),
					values.<String>getOptional(ADDRESS_KEY)
					.flatMap(EmailOtpAuthenticator::parseEmailAddress).orElse(null),
					values.<String>getOptional(TOKEN_KEY)
					.map(Otp::otp).orElse(null),
					values.simpleValue(VALID_UNTIL_KEY, MapificationUtils::toLong),
					(Integer) values.get(TRIES_KEY),
					(Integer) values.get(RESENDS_KEY));
		}
	}
}
