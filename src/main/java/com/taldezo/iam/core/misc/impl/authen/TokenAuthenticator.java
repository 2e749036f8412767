/*
 * Turns a pluggable TokenVerifier into a multi-step authenticator. A caller first gets a
 * TokenAuthenticatorSession from getAuthenticationSession, then passes that session with each
 * credential to authenticate, getNextResult or getNextResultFromSimulation, all of which run
 * authenticateInternal. The session's stored username tells the first step from later ones: the
 * first step records the username and either verifies a supplied token or answers that a token is
 * required, and later steps send a token or a new PIN. getTokenVerifierResult can map the username
 * through a credential persister, puts the PIN in front of the token code, and turns the
 * verifier's response into a result while updating the session's next-token/new-PIN flag. Each
 * public entry point passes its result through addAuthResultMetaData, and each verifier-backed
 * result also gets factor info from addFactor.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.CredentialCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.OtpCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordTokenCredential;
import com.taldezo.iam.core.misc.authen.credential.UserTokenCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.tokenverifier.Session;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifier;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierException;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The fields hold configuration only. All per-attempt state (username, continuation mode,
 * simulation flag) lives in the TokenAuthenticatorSession passed into each call.
 */
@Plugin(
		description =
				"Provides the functionality of a token verifier (<class>TokenVerifier</class>) as Authenticator plugin. "
						+ "<p> "
						+ "\tThis authenticator loads and initializes the specified token verifier plug-in and presents its "
						+ "functionality as an Authenticator. "
						+ "</p> "
						+ "<p>"
						+ "\tThere are <b>two modes of operation</b>:"
						+ "\t<ul>"
						+ "\t\t<li>"
						+ "\t\t\t<b>Stand-alone</b>: In this mode, the authenticator can be used itself to authenticate users against a token verifier "
						+ "\t\t\t(e.g. an RSA/ACE server).<br/>"
						+ "\t\t\tIt expects the first credential type to be a <class>UserTokenCredential</class> and passes the username and the token value to "
						+ "\t\t\tthe token verifier.<br/> "
						+ "\t\t\t<i>Note:</i>This mode of operation is automatically selected when the type of credential passed in the first step of authentication is "
						+ "\t\t\t<class>UserTokenCredential</class> and does not contain a token."
						+ "\t\t</li>"
						+ "\t\t<li>"
						+ "\t\t\t<b>Authentication-step</b>: In this mode, the authenticator is used in conjunction with the <code>MetaAuthenticator</code> as second (or following) "
						+ "\t\t\tstep in the authentication process. It thus expects a credential of type <code>UserCredential</code> when called first.<br/> "
						+ "\t\t\t<i>Note:</i>This mode of operation is automatically selected when the type of credential passed in the first step of authentication is "
						+ "\t\t\t<class>UserCredential</class>"
						+ "\t\t</li>"
						+ "\t</ul>"
						+ "</p>"
						+ "<p>"
						+ "\tAn authentication session is always required by this authenticator."
						+ "</p>"
						+ "<p>"
						+ "A credential persister plugin can be used (optionally) to translate the username presented to this plugin "
						+ "to an \"internal\" "
						+ "ACE-user. "
						+ "The username in the authentee object returned after successful authentication is always "
						+ "the one presented to this plugin and not the one on the ACE-Server."
						+ "</p>"
						+ "<p>"
						+ "\tIn the case of successful authentication, the returned authentee consists of the username only."
						+ "</p>"
						+ "<p>"
						+ "The plugin writes the canonical class name description of this plugin to the context data container. "
						+ "The class name is stored under the key <code>authPluginClassName </code>. "
						+ "A short description "
						+ "of this authentication method is stored under the "
						+ "key <code>authMethodShortDesc </code>. "
						+ "This information may be used by callers."
						+ "</p>")
public class TokenAuthenticator implements CredentialCheckAuthenticator, StealthSecondAuthenticationStep,
        OtpCheckAuthenticator {

    // Used only for debug messages. Audit events go separately to AuditLogger in
    // getTokenVerifierResult.
    private static final ELogger LOG = ELoggerFactory.getLogger(TokenAuthenticator.class);

    // Required. Sessions, token checks, hasToken, factor info and the authentication method all
    // come from it, so nearly every method dereferences it and it must be set before use.
    @PluginProperty(
            description = "Plugin class name of the token verifier.",
            optional = false)
    private TokenVerifier tokenVerifier;

    // Optional. When non-null, getTokenVerifierResult loads a credential bean by the presented
    // username and sends the bean's current data to the verifier as the username. It also makes
    // hasSuitableCredential return true without asking the verifier.
    @PluginProperty(
            description =
                    "Defines a credential persister plugin. If this property is defined, "
                            + "the configured credential persister plugin is used to look "
                            + "up the username used in communication with the ACE-server "
                            + "(the \"ACE-user\") "
                            + "given the username presented to this plugin:"
                            + "<br/>"
                            + "A credential bean is fetched with the username used with this plugin "
                            + "and the credential-data (string or binary) "
                            + "of the credential bean is used as ACE-user."
                            + "<p>"
                            + "This property can be used if a mapping between the actual username and the "
                            + "ACE-username is used."
                            + "</p>",
            optional = true)
    private CredentialPersister credentialPersister;

    // Read by getPin and put in front of the token code. A static value "1234" with token "567890"
    // gives "1234567890". A value "@token_pin" instead reads the context-data field "token_pin" of
    // the credential bean.
    @StringProperty(
            description =
                    "If required, a PIN may be defined using this property. "
                            + "The specified PIN will be used together with the provided token code to "
                            + "authenticate the user. This may be useful if a PIN is associated to the token but "
                            + "you don't want the authenticating users to type it."
                            + "<p>The PIN can be defined as a static value "
                            + "or its value may be retrieved from a context-value field of a persisted credential. "
                            + "Latter case requires that a credential persister is configured. "
                            + "Prepend the value with the @-character to use it "
                            + "as a reference to a context-data field."
                            + "</p>",
            optional = true,
            isSensitive = true,
            exampleValues = {"1234", "secret", "@token_pin", "@securid_pin"})
    private String pin;

    // Only matters for a UserPasswordTokenCredential: its password is put directly in front of its
    // token with no separator, so password "abcd" and token "123456" give "abcd123456".
    @BooleanProperty(
            description = "If set to TRUE the password of the credential is used as token PIN.",
            optional = true,
            defaultValue = "false")
    private boolean usePasswordAsPin;

    // Only read in the first step, by containsTokenToValidate. When set, a PasswordCredential that
    // is not a TokenCredential has its password verified as the token. Later steps accept a
    // UserPasswordCredential's password whether or not this is set.
    @BooleanProperty(
            description =
                    "If set to TRUE the password is used as token. This mode cannot be used in "
                            + "conjunction with the \"MetaAuthenticator\".",
            optional = true,
            defaultValue = "false")
    private boolean usePasswordAsToken;

    /**
     * Delegates to function <code>authenticateInternal(AuthenticationSession session, Credential credentials, boolean
     * simulate)</code> with parameter <code>simulate</code> set to <code>false</code> and adds the result meta data.
     *
     */
    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials)
            throws AuthenticatorException {
        // Metadata is added after the internal result is built, so failed results also carry the
        // plugin class name and method description.
        return addAuthResultMetaData(authenticateInternal(session, credentials, false));
    }

    // The contextValue of this constant is what addAuthResultMetaData stores under
    // "authPluginClassName".
    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.TOKEN_AUTHENTICATOR;
    }

    // Asks the verifier for factor info matching success or failure and attaches it only if some
    // is present. The same result object is changed in place and returned.
    private AuthenticationResult addFactor(AuthenticationResult result) {
        getTokenVerifier()
                .getFactorInfo(result.authenticationSucceeded())
                .ifPresent(result::withAuthenticationFactorInfo);
        return result;
    }

    /**
     * Authenticates a user given a <code>session</code> and a <code>Credential</code> object. Depending on the provided
     * credential, the method chooses the actions to be taken (see TokenAuthenticator documentation).
     *
     * @param session authentication session
     * @param credentials the user credential
     * @param simulate true if stealth mode has to be simulated; if so, this method always returns invalid token
     * @return an authentication result
     * @throws AuthenticatorException in case of an error of the token verifier plugin
     */
    private AuthenticationResult authenticateInternal(
            AuthenticationSession session, Credential credentials, boolean simulate)
            throws AuthenticatorException {

        // Checked before the session is cast, so null credentials give this message even when the
        // session is also invalid.
        if (credentials == null) {
            throw new AuthenticatorException("Credentials null");
        }

        TokenAuthenticatorSession tokenAuthenticatorSession = castSession(session);
        // Once a simulated first step has marked the session, every later call fails with
        // TOKEN_WRONG. It does so without looking at the credentials or calling the verifier, even
        // when simulate is false.
        if (tokenAuthenticatorSession.isAlreadyInSimulationMode()) {
            return AuthenticationFailedToken.TOKEN_WRONG.createResult();
        }

        // The first step is detected by a null session username. handleFirstAuthenticationStep
        // stores the credential's user name, so later calls in the same session skip this branch;
        // a null user name would keep the session in first-step state.
        if (tokenAuthenticatorSession.isFirstStep()) {
            return handleFirstAuthenticationStep(credentials, simulate, tokenAuthenticatorSession);
        }

        // Later steps accept only these three types. The check runs before the simulate test, so a
        // simulated call with a wrong type still throws.
        if (!(credentials instanceof TokenCredential)
                && !(credentials instanceof UserTokenCredential)
                && !(credentials instanceof UserPasswordCredential)) {
            throw new AuthenticatorException(
                    "Credentials object in second or further step has wrong type. "
                            + "Expected type: "
                            + TokenCredential.class.getName()
                            + " but got credential of type "
                            + credentials.getClass().getName());
        }

        // A simulated later step fails without calling the verifier. Unlike the first step, it
        // does not set the session's simulation flag.
        if (simulate) {
            return AuthenticationFailedToken.TOKEN_WRONG.createResult();
        }

        // not the first step ==> the authentication continues
        String tokenOrNewPin;
        // The value is chosen in the same order as extractTokenToValidate: password plus token
        // when usePasswordAsPin is set and the credential carries both, then the token, then the
        // password. getUsePasswordAsPin returns a boxed Boolean that is unboxed here.
        if (getUsePasswordAsPin() && credentials instanceof UserPasswordTokenCredential) {
            // NOTE: we do not support custom separator in UserPasswordTokenCredential -> we just concatenate the two
            // values.
            tokenOrNewPin =
                    ((UserPasswordTokenCredential) credentials).getPassword()
                            + ((UserPasswordTokenCredential) credentials).getToken();
        } else if (credentials instanceof TokenCredential) {
            // in the case of UserTokenCredential, we use the token
            tokenOrNewPin = ((TokenCredential) credentials).getToken();
        } else {
            // in the case of UserPasswordCredential, we use its password
            tokenOrNewPin = ((PasswordCredential) credentials).getPassword();
        }

        // Factor info is attached here. Context metadata is added later by the public caller.
        return addFactor(getTokenVerifierResult(tokenAuthenticatorSession, tokenOrNewPin));
    }

    // Handles the first call of a session and has four outcomes. A token with simulate set marks
    // the session and fails with TOKEN_WRONG. A token without simulate is verified. No token, no
    // simulate, and a verifier reporting no token gives CREDENTIAL_NOT_ASSIGNED. Anything else
    // gives TOKEN_REQUIRED, which asks the caller for a token in the next step.
    private AuthenticationResult handleFirstAuthenticationStep(
            Credential credentials, boolean simulate, TokenAuthenticatorSession tokenAuthenticatorSession)
            throws AuthenticatorException {
        // The type check runs before setUsername, so a rejected credential leaves the session in
        // first-step state.
        UserCredential uc = asUserCredential(credentials);

        // this is the first step of authentication
        tokenAuthenticatorSession.setUsername(uc.getUserName());

        // if we have a token -> we check it, otherwise -> return
        if (containsTokenToValidate(credentials)) {
            // This is the only place the simulation flag is set. From then on every call on this
            // session returns at the isAlreadyInSimulationMode check.
            if (simulate) {
                tokenAuthenticatorSession.setStealthModeSimulation();
                return AuthenticationFailedToken.TOKEN_WRONG.createResult();
            } else {
                return addFactor(getTokenVerifierResult(
                        tokenAuthenticatorSession, extractTokenToValidate(credentials)));
            }
        } else {
            // when simulating, the token verifier is not asked whether the user has a token
            if (!simulate && !tokenVerifier.hasToken(uc.getUserName())) {
                return AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED.createResult();
            } else {
                // Simulated calls also land here without asking the verifier, so their answer
                // matches the one for a real user who has a token.
                return AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
            }
        }
    }

    // Called only when containsTokenToValidate is true. The final cast is reached only for a
    // PasswordCredential that is not a TokenCredential, which that check admits only when
    // usePasswordAsToken is set.
    private String extractTokenToValidate(Credential credentials) {
        if (getUsePasswordAsPin() && credentials instanceof UserPasswordTokenCredential) {
            // NOTE: we do not support custom separator in UserPasswordTokenCredential -> we just concatenate the two
            // values.
            return ((UserPasswordTokenCredential) credentials).getPassword()
                    + ((UserPasswordTokenCredential) credentials).getToken();
        } else if (credentials instanceof TokenCredential) {
            // in the case of UserTokenCredential, we use the token
            return ((TokenCredential) credentials).getToken();
        }
        return ((PasswordCredential) credentials).getPassword();
    }

    // Any TokenCredential counts as carrying a token. A PasswordCredential counts only with
    // usePasswordAsToken. A plain UserCredential gives false and leads to the TOKEN_REQUIRED or
    // CREDENTIAL_NOT_ASSIGNED answer.
    private boolean containsTokenToValidate(Credential credentials) {
        return (credentials instanceof TokenCredential)
                || (credentials instanceof PasswordCredential && usePasswordAsToken);
    }

    // Only a UserCredential is accepted in the first step, because the username it supplies is
    // stored in the session.
    private UserCredential asUserCredential(Credential credentials) throws AuthenticatorException {
        if (!(credentials instanceof UserCredential)) {
            throw new AuthenticatorException(
                    "Credentials object in FIRST step has wrong type. "
                            + "Expected type: "
                            + UserCredential.class.getName()
                            + " or "
                            + UserTokenCredential.class.getName()
                            + "; got credential of type "
                            + credentials.getClass().getName());
        }
        return (UserCredential) credentials;
    }

    // Only sessions created by getAuthenticationSession pass this check. A null session or one
    // from another authenticator throws AuthenticatorException.
    private TokenAuthenticatorSession castSession(AuthenticationSession session) throws AuthenticatorException {
        if (session == null) {
            throw new AuthenticatorException("Authentication session null");
        }

        if (!(session instanceof TokenAuthenticatorSession)) {
            throw new AuthenticatorException(
                    "Authentication session has wrong type. "
                            + "Expected type: "
                            + TokenAuthenticatorSession.class.getName()
                            + "; got session of type "
                            + session.getClass().getName());
        }
        return (TokenAuthenticatorSession) session;
    }

    /** Same method as <code>authenticate(AuthenticationSession session, Credential credentials)</code>. */
    @Override
    public AuthenticationResult getNextResult(
            AuthenticationSession session, Credential credentials, Optional<PersistentUser> userData)
            throws AuthenticatorException {
        // The userData argument is not used.
        return addAuthResultMetaData(authenticateInternal(session, credentials, false));
    }

    /**
     * Delegates function call to method <code>authenticateInternal(AuthenticationSession session, Credential
     * credentials, boolean simulate)</code> with parameter <code>simulate</code> set to <code>true</code>.
     *
     * <p>The token verifier is never asked to verify a token; the result is a failed authentication.
     *
     */
    @Override
    public AuthenticationFailed getNextResultFromSimulation(
            AuthenticationSession session, Credential credentials, Optional<PersistentUser> userData)
            throws AuthenticatorException {
        // The cast relies on every simulate=true path ending in a failure created by createResult.
        // That holds for the simulation-flag return, the first-step TOKEN_WRONG and TOKEN_REQUIRED
        // returns (the !simulate guard skips hasToken), and the later-step TOKEN_WRONG. None of
        // these calls the verifier, though wrong credential or session types still throw.
        return (AuthenticationFailed) addAuthResultMetaData(authenticateInternal(session, credentials, true));
    }

    /**
     * This function converts the result of invoking one of the functions of the token verifier to a corresponding
     * authentication result.
     *
     * <p>The session object is modified according to the value returned by the token verifier.
     *
     * @param session the authentication session of class <code>TokenAuthenticatorSession</code>
     * @param tokenOrNewPin token or new PIN
     * @return authentication result
     * @throws AuthenticatorException if a PersisterException (during ACE-user name lookup) or a TokenVerifierException
     *     occurred
     */
    private AuthenticationResult getTokenVerifierResult(TokenAuthenticatorSession session, String tokenOrNewPin)
            throws AuthenticatorException {
        // Each branch of the try block either assigns res or returns or throws, so res is set
        // before the mapping below.
        TokenVerifierResponse res;

        try {
            // In continuation mode the raw value goes to verifyNextToken on the existing verifier
            // session, with no PIN in front and no username lookup.
            if (session.isNextTokenOrNewPinMode()) {
                // the previous iteration ended up with "Next Token Required" or "New Pin Required" ==> we continue
                res = getTokenVerifier().verifyNextToken(session.getTokenVerifierSession(), tokenOrNewPin);
            } else if (getCredentialPersister() != null) {
                // Find the internal ACE-username for the provided username via the credential persister
                try {
                    // A missing bean gives NotFoundException, handled as CREDENTIAL_NOT_ASSIGNED.
                    // Other persister failures are wrapped in AuthenticatorException.
                    CredentialBean cb = getCredentialPersister().getPersistentCredentialByUsername(session.getUsername());
                    // An inactive bean, or one without current data, yields TOKEN_INACTIVE without
                    // calling the verifier. The mapping below turns that into CREDENTIAL_INACTIVE
                    // and logs it like a verifier response.
                    if (!cb.isReallyActive() || !cb.hasCurrentData()) {
                        res = TokenVerifierResponse.TOKEN_INACTIVE;
                    } else {
                        String tokenUsername;
                        // Binary data is decoded as ISO-8859-1, which maps each byte to one
                        // character, so any byte sequence decodes without error.
                        if (cb.getDataEncoding() == CredentialBean.CredentialDataEncoding.STRING) {
                            tokenUsername = cb.getCurrent().getStringData();
                        } else {
                            tokenUsername = new String(cb.getCurrent().getBinaryData(), StandardCharsets.ISO_8859_1);
                        }

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Calling token verifier plugin for user with name \""
                                    + session.getUsername()
                                    + "\" using mapped token-username \""
                                    + tokenUsername
                                    + "\"");
                        }
                        // The bean is passed so that an "@field" PIN can be read from its context
                        // data. For example, PIN "1234" and token "567890" are sent as
                        // "1234567890".
                        String tokenCode = getPin(cb) + tokenOrNewPin;
                        res = getTokenVerifier().verifyToken(session.getTokenVerifierSession(), tokenUsername, tokenCode);
                    }
                } catch (NotFoundException e) {
                    // The mode flag is cleared and the method returns early, skipping the audit
                    // logging done by the response mapping below.
                    session.setNextTokenOrNewPinMode(false);
                    return AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED.createResult();
                } catch (PersisterException e) {
                    // The message names the persister class and the presented username; the
                    // original exception is kept as the cause.
                    throw new AuthenticatorException(
                            "Could not load token-username using credential persister plugin \""
                                    + getCredentialPersister().getClass().getCanonicalName()
                                    + "\" given username \""
                                    + session.getUsername()
                                    + "\"",
                            e);
                }
            } else {
                // TokenAuthenticatorSession.username is used directly as the ACE-user
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Calling token verifier plugin with users username \""
                            + session.getUsername()
                            + "\" (no lookup of internal token-user).");
                }
                // Without a persister the presented username goes straight to the verifier, with
                // the result of getPin in front of the token code.
                String tokenCode = getPin(null) + tokenOrNewPin;
                res = getTokenVerifier().verifyToken(session.getTokenVerifierSession(), session.getUsername(), tokenCode);
            }
        } catch (TokenVerifierException e) {
            // Verifier failures from any branch are wrapped with the verifier class name and the
            // original message.
            throw new AuthenticatorException(
                    "Exception while checking token using token verifier plugin "
                            + getTokenVerifier().getClass().getName()
                            + ": "
                            + e.getMessage(),
                    e);
        }

        // Only NEW_PIN_REQUIRED and NEXT_TOKEN_REQUIRED set the continuation flag, so only those
        // send the next call to verifyNextToken. Every other response clears it. Both success
        // cases build the authentee from the presented session username, never from the mapped
        // one.
        if (res == TokenVerifierResponse.NEW_PIN_ACCEPTED) {
            session.setNextTokenOrNewPinMode(false);
            AuditLogger.log(TokenAuthenticator.class, "New PIN accepted");
            return new AuthenticationSuccessful(new AuthenteeImpl(session.getUsername()));
        } else if (res == TokenVerifierResponse.NEW_PIN_REQUIRED) {
            // The flag stays set across calls, so the next step's value is treated as the new PIN
            // and sent to verifyNextToken.
            session.setNextTokenOrNewPinMode(true);
            AuditLogger.log(TokenAuthenticator.class, "New PIN required");
            return AuthenticationFailedToken.NEW_PIN_REQUIRED.createResult();
        } else if (res == TokenVerifierResponse.NEXT_TOKEN_REQUIRED) {
            session.setNextTokenOrNewPinMode(true);
            AuditLogger.log(TokenAuthenticator.class, "Next token required");
            return AuthenticationFailedToken.NEXT_TOKEN_REQUIRED.createResult();
        } else if (res == TokenVerifierResponse.TOKEN_ACCEPTED) {
            session.setNextTokenOrNewPinMode(false);
            AuditLogger.log(TokenAuthenticator.class, "Token accepted");
            return new AuthenticationSuccessful(new AuthenteeImpl(session.getUsername()));
        } else if (res == TokenVerifierResponse.TOKEN_DENIED) {
            session.setNextTokenOrNewPinMode(false);
            AuditLogger.log(TokenAuthenticator.class, "Token denied");
            return AuthenticationFailedToken.TOKEN_WRONG.createResult();
        } else if (res == TokenVerifierResponse.TOKEN_INACTIVE) {
            session.setNextTokenOrNewPinMode(false);
            AuditLogger.log(TokenAuthenticator.class, "Token inactive");
            return AuthenticationFailed.CREDENTIAL_INACTIVE.createResult();
        } else {
            // This should never occur
            session.setNextTokenOrNewPinMode(false);
            // Any other response clears the flag, is audit-logged with its description, and yields
            // UNSPECIFIED.
            AuditLogger.log(TokenAuthenticator.class, "Unknown response from token verifier: " + res.getDescription());
            return AuthenticationFailed.UNSPECIFIED.createResult();
        }
    }

    // Returns "" when the configured PIN is blank. A value starting with "@" is a field name:
    // "@securid_pin" reads field "securid_pin", and a missing or empty value also gives "". Any
    // other value, such as "1234", is returned unchanged.
    private String getPin(CredentialBean credentialBean) {
        String res = "";
        if (StringUtils.isNotBlank(pin)) {
            if (pin.startsWith("@")) {
                String fieldName = pin.substring(1);
                Object value = credentialBean.getContextDataContainer().get(fieldName);
                if (value == null) {
                    LOG.debug("Unable to retrieve PIN value from credential: empty context-data field \"" + fieldName
                            + "\"");
                } else {
                    LOG.debug("Using PIN value from context-data field \"" + fieldName + "\" together with token code.");
                    // toString is applied to the field value, so a non-string value is used
                    // through its string form.
                    if (StringUtils.isNotEmpty(value.toString())) {
                        res = value.toString();
                    } else {
                        LOG.debug("PIN value is empty!");
                    }
                }
            } else {
                LOG.debug("Using a static PIN value together with token code.");
                res = pin;
            }
        }
        return res;
    }

    /**
     * Create and return session via token verifier (creates session contained in Session(!) object).
     *
     * @return new session
     */
    @Override
    public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
        // Each call creates a new verifier session. The session constructor rejects a null
        // verifier session with IllegalArgumentException.
        return new TokenAuthenticatorSession(getTokenVerifier().createNewSession());
    }

    /**
     * Adds or overrides (according to plugin docs) key-value pair to (context) data container documenting the type and
     * a short description of this authentication method.
     */
    private AuthenticationResult addAuthResultMetaData(AuthenticationResult result) {
        // A null result passes through unchanged. Both context keys are written every time, so a
        // result that already had them gets these values.
        if (result != null) {
            result.addValueToContextData(
                    "authPluginClassName", authPluginClassContextValue()
                            .contextValue());
            result.addValueToContextData(
                    "authMethodShortDesc",
                    getTokenVerifier().getAuthenticationMethod().getShortDescription());

            result.initializeAuthenticationFactorInfoIfNotSet();
            result.setAuthenticationMethod(getTokenVerifier().getAuthenticationMethod());
        }
        return result;
    }

    /**
     * This method depends on whether a credential persister has been configured. If so, in any case this method
     * returns <code>true</code>.
     *
     * <br>
     * If no credential persister has been configured, the method delegates the call to the token verifier.
     *
     * @see CredentialCheckAuthenticator#hasSuitableCredential(String)
     */
    @Override
    public boolean hasSuitableCredential(String username) {
        // With a persister this is true for every username, even one with no stored bean. The
        // lookup happens only during verification, where a missing bean gives
        // CREDENTIAL_NOT_ASSIGNED.
        if (credentialPersister != null) {
            return true;
        } else {
            return tokenVerifier.hasToken(username);
        }
    }

    /** Session for use with <code>TokenAuthenticator</code>. */
    private static class TokenAuthenticatorSession implements AuthenticationSession {
        /**
         * Passed to every verify call, so the verifier can link a next-token or new-PIN step to
         * the earlier one.
         */
        private final Session tokenVerifierSession;
        /**
         * Null until the first step stores the presented name. It serves both as the first-step
         * marker and as the username in results and lookups.
         */
        private String username;
        /**
         * Set only by getTokenVerifierResult: true after NEW_PIN_REQUIRED or NEXT_TOKEN_REQUIRED,
         * false after every other outcome.
         */
        private boolean isNextTokenOrNewPinMode;
        /**
         * One-way flag. It is set by a simulated first step that carried a token and is never
         * cleared.
         */
        private boolean stealthModeSimulation;

        public TokenAuthenticatorSession(Session tokenVerifierSession) {
            if (tokenVerifierSession == null) {
                throw new IllegalArgumentException("token verifier session null");
            }

            this.tokenVerifierSession = tokenVerifierSession;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

        public boolean isFirstStep() {
            // A session created by getAuthenticationSession starts here with a null username.
            return (username == null);
        }

        public Session getTokenVerifierSession() {
            return tokenVerifierSession;
        }

        public void setNextTokenOrNewPinMode(boolean value) {
            this.isNextTokenOrNewPinMode = value;
        }

        public boolean isNextTokenOrNewPinMode() {
            return isNextTokenOrNewPinMode;
        }

        /**
         * No method resets this flag, so a simulated session stays simulated for its whole life.
         */
        public void setStealthModeSimulation() {
            this.stealthModeSimulation = true;
        }

        public boolean isAlreadyInSimulationMode() {
            return stealthModeSimulation;
        }
    }

    public TokenVerifier getTokenVerifier() {
        return tokenVerifier;
    }

    public void setTokenVerifier(TokenVerifier tokenVerifier) {
        this.tokenVerifier = tokenVerifier;
    }

    public CredentialPersister getCredentialPersister() {
        return credentialPersister;
    }

    public void setCredentialPersister(CredentialPersister credentialPersister) {
        this.credentialPersister = credentialPersister;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    // Autoboxes the primitive field.
    public Boolean getUsePasswordAsPin() {
        return usePasswordAsPin;
    }

    // The argument is unboxed into the primitive field, so passing null throws
    // NullPointerException.
    public void setUsePasswordAsPin(Boolean usePasswordAsPin) {
        this.usePasswordAsPin = usePasswordAsPin;
    }

    // A new builder starts with null references and false flags, the same defaults as the
    // no-argument constructor.
    @SuppressFBWarnings(justification = "generated code")
    public static TokenAuthenticatorBuilder builder() {
        return new TokenAuthenticatorBuilder();
    }

    // Leaves every field null or false. The token verifier must be set afterwards, for example
    // through setTokenVerifier, before any method that uses it.
    @SuppressFBWarnings(justification = "generated code")
    public TokenAuthenticator() {}

    // Stores the arguments as given, with no validation.
    @SuppressFBWarnings(justification = "generated code")
    public TokenAuthenticator(
            TokenVerifier tokenVerifier,
            CredentialPersister credentialPersister,
            String pin,
            boolean usePasswordAsPin,
            boolean usePasswordAsToken) {
        this.tokenVerifier = tokenVerifier;
        this.credentialPersister = credentialPersister;
        this.pin = pin;
        this.usePasswordAsPin = usePasswordAsPin;
        this.usePasswordAsToken = usePasswordAsToken;
    }

    // Collects the five settings and passes them to the all-arguments constructor in build.
    @SuppressFBWarnings(justification = "generated code")
    public static class TokenAuthenticatorBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private TokenVerifier tokenVerifier;

        @SuppressFBWarnings(justification = "generated code")
        private CredentialPersister credentialPersister;

        @SuppressFBWarnings(justification = "generated code")
        private String pin;

        @SuppressFBWarnings(justification = "generated code")
        private boolean usePasswordAsPin;

        @SuppressFBWarnings(justification = "generated code")
        private boolean usePasswordAsToken;

        @SuppressFBWarnings(justification = "generated code")
        TokenAuthenticatorBuilder() {}

        @SuppressFBWarnings(justification = "generated code")
        public TokenAuthenticatorBuilder tokenVerifier(TokenVerifier tokenVerifier) {
            this.tokenVerifier = tokenVerifier;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public TokenAuthenticatorBuilder credentialPersister(CredentialPersister credentialPersister) {
            this.credentialPersister = credentialPersister;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public TokenAuthenticatorBuilder pin(String pin) {
            this.pin = pin;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public TokenAuthenticatorBuilder usePasswordAsPin(boolean usePasswordAsPin) {
            this.usePasswordAsPin = usePasswordAsPin;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public TokenAuthenticatorBuilder usePasswordAsToken(boolean usePasswordAsToken) {
            this.usePasswordAsToken = usePasswordAsToken;
            return this;
        }

        /**
         * Each call creates a new authenticator from the current builder values, so one builder
         * can produce several instances.
         */
        @SuppressFBWarnings(justification = "generated code")
        public TokenAuthenticator build() {
            return new TokenAuthenticator(
                    tokenVerifier, credentialPersister, pin, usePasswordAsPin, usePasswordAsToken);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            // Lists every builder field by name and value, in declaration order.
            return "TokenAuthenticator.TokenAuthenticatorBuilder(tokenVerifier="
                    + this.tokenVerifier
                    + ", credentialPersister="
                    + this.credentialPersister
                    + ", pin="
                    + this.pin
                    + ", usePasswordAsPin="
                    + this.usePasswordAsPin
                    + ", usePasswordAsToken="
                    + this.usePasswordAsToken
                    + ")";
        }
    }
}
