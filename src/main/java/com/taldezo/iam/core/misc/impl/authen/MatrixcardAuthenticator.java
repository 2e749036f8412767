/*
 * Authenticates a user in two calls against a configured TAN service, as a configurable plugin.
 * The first call takes a UserCredential, can refuse users with too many unanswered challenges, and
 * otherwise returns a failed result that asks for either the next token of a plain list or a set
 * of list positions or matrix coordinates. The challenge and a response deadline are kept in a
 * TanChallengeSession. The second call takes a ChallengeResponseCredential on that same session,
 * checks the deadline and try count, has the service verify the answer, and on a wrong answer may
 * issue a retry challenge. A simulate flag runs the same path without real token checks or
 * unanswered-challenge bookkeeping, so simulated runs never produce AuthenticationSuccessful, and
 * every returned result is tagged with context data and the TAN method.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.CredentialCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.ChallengeResponseCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedChallenge;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.authen.result.MatrixChallengeCoordinate;
import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.renderer.TokenRendererException;
import com.taldezo.iam.core.misc.tanserver.core.ChallengeCoordinate;
import com.taldezo.iam.core.misc.tanserver.core.TanListType;
import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;
import com.taldezo.iam.core.misc.tanserver.core.impl.TokenImpl;
import com.taldezo.iam.core.misc.tanserver.service.TanService;
import com.taldezo.iam.core.misc.tanserver.service.TanServiceChallenge;
import com.taldezo.iam.core.misc.tanserver.service.TanServiceException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Groups orders the property groups named by each GroupProperty below, and
 * PluginLicenseRestriction ties the plugin to a module. Lombok supplies the builder and both
 * constructors, and the builder is what tanChallengeAuthenticator hands out.
 */
@Plugin(description = "Authenticator based on the tan service interface <class>TanService</class>." +
    "<p>This authenticator always authenticates in two steps:<br/>" +
    "In the first call a <class>UserCredentail</class> is expected. If the user exists and the account is active, a " +
    "<class>AuthenticationFailedChallenge</class> or a <class>AuthenticationFailedToken</class> response is returned.<br/>" +
    "In the second step, the answer to the challenge is expected: The credential instance must be of type " +
    "<class>ChallengeResponseCredential</class>.</p>" +
    "<p>This authenticator takes its authentication decisions by calling the configured tan service.</p>" +
    "<p>The plugin writes the canonical class name description of this plugin to the context data container. The class " +
    "name is stored under the key <code>authPluginClassName </code>. A short description of this " +
    "authentication method is stored under the key <code>authMethodShortDesc</code>. This information may be " +
    "used by callers.</p>", displayName = "Matrixcard Authenticator (TAN Challenge)")
@Groups(
    groupSequence = { "Basic Settings", "Advanced Settings" },
    openGroups = { "Basic Settings" }
)
@PluginLicenseRestriction(
    moduleAffiliation = "Matrixcard"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MatrixcardAuthenticator
    implements StealthSecondAuthenticationStep, CredentialCheckAuthenticator, MatrixAuthenticator {

    // Used for routine outcomes; audit and user-trail entries go through AuditLogger and
    // UserTrailLogger instead.
    private static final ELogger LOG = ELoggerFactory.getLogger(MatrixcardAuthenticator.class);

    // Backend for every challenge, token check and unanswered-challenge call;
    // hasSuitableCredential dereferences it with no null check.
    @PluginProperty(description = "The TAN service to be used.",
                    displayName = "TAN Service",
                    optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private TanService tanService;

    // Selects the branch in generateChallenge and doAuthSecondStep: TOKEN_LIST asks for the next
    // token of a plain list, while INDEXED_LIST and MATRIX_CARD both go through
    // generateMatrixChallenge and verifyIndexedResponse. It also supplies the short description
    // written into the context data.
    @EnumProperty(description = "The type of the TAN list to be used. It is one of the following:<ul>" +
                                "<li><b>INDEXED_LIST:</b> A token list with an index next to each token. The tokens are queried in random order.</li>" +
                                "<li><b>MATRIX_CARD:</b> A matrix card with the tokens organized in rows and columns. The tokens are queried in random order.</li>" +
                                "<li><b>TOKEN_LIST:</b> (not recommended) A normal token list that is processed from left to right (or top to bottom, depending on used token list renderer). There are no indices on the list.</li> " +
                                "</ul>",
                   displayName = "TAN List Type",
                   optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private TanListType tanListType;
    // Must equal the field name above, since the static validator reads the configured list type
    // by this key.
    public static final String  TAN_LIST_TYPE_FIELD   = "tanListType";

    // Consulted only on the MATRIX_CARD path to turn internal positions into row and column
    // identifiers; validateConfiguration rejects a MATRIX_CARD configuration that leaves it unset.
    @PluginProperty(
        description = "Tells the authenticator which token list renderer has been used for producing the matrix card. " +
                      "This is needed for the translation of internal indices to challenge coordinates." +
                      "<br/>" +
                      "This property is only required if <prop>TAN List Type</prop> is set to <b>MATRIX_CARD</b>.",
        optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private TokenListRenderer tokenListRenderer;
    // Used both to read the renderer setting and to name the property in a constraint violation,
    // so it must match the field name.
    private static final String TOKEN_LIST_RENDERER_FIELD = "tokenListRenderer";

    // Offset added to each internal position for INDEXED_LIST only; for example, internal
    // positions 0 and 4 with a start index of 1 are shown as 1 and 5.
    @IntegerProperty(description = "If indexed token lists (see configuration property \"TAN List Type\") are used, this property defines the " +
                                   "lowest index. Usually the start index is zero or one (default).<br/>If the \"TAN List Type\" is not INDEXED_LIST, this " +
                                   "property is ignored.",
                     defaultValue = 1, optional = true, exampleValues = { 0, 1 }, minValue = 0)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int startIndex;

    // Added to the current time in the first step and on each retry to set the session deadline.
    // The second step enforces it only when it is above zero; with 60000, a response sent 70
    // seconds after the challenge is rejected as expired.
    @IntegerProperty(description = "The number of milliseconds a response or token is valid for. If the token is entered correctly but after its expiration, " +
                                   "authentication will fail. (TOKEN_EXPIRED).<p>The value 0 (zero) disables this feature, i.e. tokens never expire (this is the default).</p>",
                    optional = true, defaultValue = 0, minValue = 0, maxValue = 1000 * 60 * 60 * 24, exampleValues = { 0, 60 * 1000, 10 * 60 * 1000 },
                    displayName = "Challenge Validity Millis")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int responseValidityMillis;

    // Compared with the session's try count using greater-than. If the count starts at zero, a
    // value of 0 ends the attempt after one wrong answer, and a value of N allows N further
    // answers.
    @IntegerProperty(description = "The number of times the user may enter a wrong response or token before the authentication process is " +
                                   "aborted (and the token gets useless). If set to zero (the default), only one attempt is possible.",
                    minValue = 0, defaultValue = 0, optional = true, exampleValues = { 0, 3, 5 })
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int maxRetries;

    // Chooses RETRY_NEW over RETRY_OLD after a wrong indexed or matrix answer, so the service is
    // asked for a fresh challenge instead of the stored one being repeated; the plain token list
    // path never reads it.
    @BooleanProperty(description = "If maxRetries is set to a value bigger than 0, this property specifies if a new challenge is " +
                                   "generated for the retry.",
                    optional = true, defaultValue = "true")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean newChallengeOnRetry;

    // Gates every call to the service's unanswered-challenge check, start marker and reset; when
    // false, or when simulating, those steps do nothing.
    @BooleanProperty(description = "<p>If enabled, any pending challenge that is abandoned will be counted as an unanswered challenge. " +
                                   "After too many unanswered challenges (see the \"Max Unanswered Challenges\" property), " +
                                   "further attempts will always fail. This prevents an attacker from being able to \"wait\" for a " +
                                   "specific challenge that has been leaked.</p>" +
                                   "<p><b>Important</b>: This feature requires the fields 'Challenge Open Since' and 'Unanswered Challenges' " +
                                   "on the Token List Persister to be configured, otherwise it will not work properly.</p>",
                    defaultValue = "true", optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean countUnansweredChallenges;

    // Passed to the TAN service together with maxUnansweredChallenges and quoted in hours in the
    // user-trail message; how it is applied is up to the service.
    @IntegerProperty(description = "When \"Count Unanswered Challenges\" is enabled, this property sets the timeout for unanswered challenges. When " +
                                   "an unanswered challenge times out, the unanswered challenges counter is reset. Make sure to also configure the " +
                                   "'Challenge Open Since' and 'Unanswered Challenges' fields on the Token List Persister, otherwise this feature " +
                                   "will not work properly.",
                    exampleValues = { 1, 2, 24, 48 }, defaultValue = 12, displayName = "Unanswered Challenge Timeout [in Hours]", optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int unansweredChallengeTimeout;

    // Limit handed to tanService.hasTooManyUnansweredChallenges; the comparison with the stored
    // counter happens in the service.
    @IntegerProperty(description = "When \"Count Unanswered Challenges\" is enabled, this property sets the maximum number of unanswered challenges. Once this " +
                                   "limit is exceeded, authentication will always fail.",
                     exampleValues = { 1, 5, 10 }, defaultValue = 3, optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int maxUnansweredChallenges;

    // Returns the Lombok-generated builder, obtained through PluginPropertyBuilderInitializer,
    // with the list type preset; the remaining properties are set on the returned builder.
    public static MatrixcardAuthenticatorBuilder tanChallengeAuthenticator(TanListType tanListType) {
        return PluginPropertyBuilderInitializer.builder(MatrixcardAuthenticatorBuilder.class)
                .tanListType(tanListType);
    }

    // Dispatches on the session's step, with simulate false. The first call needs a UserCredential
    // and the second a ChallengeResponseCredential. The session is checked before the credential,
    // so a wrong session type is reported even when the credentials are null.
    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials) throws AuthenticatorException {

        TanChallengeSession tanChallengeSession = castSession(session);

        if (credentials == null) {
            throw new AuthenticatorException("credentials null");
        }

        if (tanChallengeSession.isInFirstStep()) {
            return doAuthFirstStep(asUserCredential(credentials), tanChallengeSession, false);

        } else if (tanChallengeSession.isInSecondStep()) {
            return doAuthSecondStep(credentials, tanChallengeSession, false);

        } else {
            throw new AuthenticatorException("Illegal session state.");
        }
    }

    // Its contextValue() is what addAuthResultMetaData stores under authPluginClassName.
    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.TAN_CHALLENGE_AUTHENTICATOR;
    }

    // Rejects a null session or any other session type, naming the actual class in the message,
    // because the step state, challenge, try count and deadline all live in TanChallengeSession.
    private TanChallengeSession castSession(AuthenticationSession session) throws AuthenticatorException {

        if (session == null) {
            throw new AuthenticatorException("no authentication session");
        }

        if (!(session instanceof TanChallengeSession)) {
            throw new AuthenticatorException("authentication session is not of required type \"" +
                    TanChallengeSession.class.getName() + "\" but of type \"" + session.getClass().getName() + "\"");
        }

        return (TanChallengeSession) session;
    }

    // Runs the same non-simulated path as authenticate, so unlike getNextResultFromSimulation it
    // can return a successful result.
    @Override
    public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials, Optional<PersistentUser> userData) throws AuthenticatorException {
        // for StealthSecondAuthenticationStep we just call the same method (the userData are not needed)
        return authenticate(session, credentials);
    }

    // Mirrors authenticate with simulate true and casts each result to AuthenticationFailed. In
    // simulation no token is ever accepted, so no AuthenticationSuccessful is built on this path.
    @Override
    public AuthenticationFailed getNextResultFromSimulation(AuthenticationSession session, Credential credentials, Optional<PersistentUser> userData) throws AuthenticatorException {

        TanChallengeSession tanChallengeSession = castSession(session);

        if (credentials == null) {
            throw new AuthenticatorException("credentials null");
        }

        if (tanChallengeSession.isInFirstStep()) {
            return (AuthenticationFailed) doAuthFirstStep(asUserCredential(credentials), tanChallengeSession, true);

        } else if (tanChallengeSession.isInSecondStep()) {
            return (AuthenticationFailed) doAuthSecondStep(credentials, tanChallengeSession, true);

        } else {
            throw new AuthenticatorException("Illegal session state.");
        }
    }

    // Either refuses the user for too many unanswered challenges or generates a challenge. Only in
    // the second case is the response deadline set and, when the result asks for a further step,
    // an open challenge recorded. The limit is checked before the new challenge is marked, so the
    // check sees only earlier attempts.
    private AuthenticationResult doAuthFirstStep(UserCredential credential, TanChallengeSession session, boolean simulate) throws AuthenticatorException {

        AuthenticationResult res;
        String username = credential.getUserName();

        if (hasTooManyUnansweredChallenges(username, simulate)) {

            // Both log entries are written only outside simulation, because the check always
            // returns false when simulating; the user trail gets the timeout detail and the audit
            // log a shorter message.
            UserTrailLogger.log(username, "exceeded the limit for unanswered TAN challenges. Cannot authenticate until timeout of " + unansweredChallengeTimeout +
                    " hours has expired or the counter is reset by an administrator.");
            res = AuthenticationFailed.TOO_MANY_UNANSWERED_CHALLENGES.createResult();
            AuditLogger.log("User \"" + username + "\" exceeded the limit for unanswered TAN challenges. Must wait for timeout to expire " +
                    "or reset by an administrator.");

        } else {
            res = generateChallenge(session, username, simulate);
            // Set even when generateChallenge returned a not-found or ambiguous result. With 60000
            // at time T the deadline becomes T plus 60000; with 0 it equals the current time but
            // is then never checked.
            session.setResponseValidUntil(System.currentTimeMillis() + responseValidityMillis);

            if (res.requiresMoreSteps()) {
                markBeginningOfNewChallenge(username, simulate);
            }
        }

        return addAuthResultMetaData(res);
    }

    // Routes by list type and turns two lookup failures into ordinary failed results: a cause of
    // NotFoundException gives USER_NOT_FOUND and NotUniqueException gives USER_AMBIGUOUS. Any
    // other TanServiceException, including one with no cause, is wrapped in an
    // AuthenticatorException. An AuthenticatorException raised inside the try, such as the
    // unknown-type one, passes through uncaught.
    private AuthenticationResult generateChallenge(TanChallengeSession session, String username, boolean simulate) throws AuthenticatorException {
        try {
            if (getTanListType() == TanListType.TOKEN_LIST) {
                return generateTokenListChallenge(session, username, simulate);

            } else if ((getTanListType() == TanListType.INDEXED_LIST)
                    || (getTanListType() == TanListType.MATRIX_CARD)) {
                // The simulate flag travels into the unknownUser parameter, so simulation asks the
                // service for a challenge for a non-existing user.
                return generateMatrixChallenge(session, username, ChallengeType.NEW, simulate);

            } else {
                throw new AuthenticatorException("Don't know how to handle TAN list type \"" + getTanListType().name()
                        + "\". Use later version of this plugin if available.");
            }

        } catch (TanServiceException e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof NotFoundException) {
                    // this is ok!
                    LOG.info(LogTypes.AUTHENTICATION_FAILED_SAT, "User \"" + username + "\" not found in TAN service.");
                    return AuthenticationFailed.USER_NOT_FOUND.createResult();

                } else if (cause instanceof NotUniqueException) {
                    // this is ok as well!
                    LOG.info(LogTypes.AUTHENTICATION_FAILED_SAT, "Username \"" + username + "\" not unique in TAN service.");
                    return AuthenticationFailed.USER_AMBIGUOUS.createResult();
                }
            }
            throw new AuthenticatorException("Error getting challenge from TAN service: " + e.getMessage(), e);
        }
    }

    // First-step precondition; callers have already ruled out null, so a credential of any other
    // type is rejected with both class names.
    private UserCredential asUserCredential(Credential credentials) throws AuthenticatorException {
        if (!(credentials instanceof UserCredential)) {
            throw new AuthenticatorException("credentials object is not of required type \"" +
                    UserCredential.class.getName() + "\" but of type \"" + credentials.getClass().getName() + "\"");
        }

        return (UserCredential) credentials;
    }

    // Returns false without calling the service when simulating or when counting is disabled, so
    // the first step then always goes on to generate a challenge.
    private boolean hasTooManyUnansweredChallenges(String username, boolean simulate) throws AuthenticatorException {

        if (simulate || !countUnansweredChallenges) {
            return false;

        } else {
            try {
                return tanService.hasTooManyUnansweredChallenges(username, maxUnansweredChallenges, unansweredChallengeTimeout);

            } catch (TanServiceException e) {
                throw new AuthenticatorException("Failed to check for too many unanswered challenges", e);
            }
        }
    }

    // Records at the TAN service that a challenge is now open for the user. A service failure
    // aborts the first step with an AuthenticatorException even though the challenge was already
    // generated and stored in the session.
    private void markBeginningOfNewChallenge(String username, boolean simulate) throws AuthenticatorException {

        if (simulate || !countUnansweredChallenges) {
            return;
        }
        try {
            tanService.markBeginningOfNewChallenge(username);

        } catch (TanServiceException e) {
            throw new AuthenticatorException("failed to mark beginning of new challenge", e);
        }
    }

    // Reached after every second-step result that did not throw, whether it was accepted, wrong or
    // expired, so each of these clears the open challenge record at the service.
    private void resetOpenChallengeInfo(String username, boolean simulate) throws AuthenticatorException {

        if (simulate || !countUnansweredChallenges) {
            return;

        } else {
            try {
                tanService.resetOpenChallengeInfo(username);

            } catch (TanServiceException e) {
                throw new AuthenticatorException("failed to reset open challenge info", e);
            }
        }
    }

    // Stamps the result with the plugin context value, the list type's short description, default
    // factor info if none is set, and the TAN method. The generic type keeps the concrete result
    // type, which the casts in getNextResultFromSimulation depend on. A null result is returned
    // unchanged.
    private <T extends AuthenticationResult> T addAuthResultMetaData(final T result) {

        if (result != null) {
            result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
            result.addValueToContextData("authMethodShortDesc", getTanListType().getShortDesc());
            result.initializeAuthenticationFactorInfoIfNotSet();
            result.setAuthenticationMethod(KnownAuthenticationMethods.TAN);
        }

        return result;
    }

    // NEW produces the initial INDEX_ or MATRIX_CHALLENGE kinds, while both retry types produce
    // the RESPONSE_WRONG_ kinds. RETRY_OLD alone reuses the challenge stored in the session
    // instead of asking the service.
    private enum ChallengeType { NEW, RETRY_OLD, RETRY_NEW }

    // Obtains a challenge, stores it in the session, and renders it either as printed list
    // positions or as matrix coordinates. The result is a failed challenge tagged with the list id
    // from the challenge.
    private AuthenticationResult generateMatrixChallenge(TanChallengeSession session, String username,
                                                         ChallengeType cType, boolean unknownUser) throws TanServiceException, AuthenticatorException {

        TanServiceChallenge tanChallenge;
        if ((cType == ChallengeType.NEW) || (cType == ChallengeType.RETRY_NEW)) {
            tanChallenge = unknownUser ? tanService.generateChallengeForNonExistingUser(username)
                                       : tanService.generateChallenge(username);

        } else {
            tanChallenge = session.getTanServiceChallenge();
        }

        // A null challenge, whether it came from the service or from a session with none stored on
        // RETRY_OLD, ends in CREDENTIAL_NOT_ASSIGNED before the session is touched.
        if (tanChallenge == null) {

            LOG.info(LogTypes.AUTHENTICATION_FAILED_SAT, "User \"" + username + "\" has no token list.");
            return AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED.createResult();
        }

        // Stored before rendering so the second step can verify against this challenge and
        // RETRY_OLD can reuse it; on RETRY_OLD the same challenge is simply stored again.
        session.proceedToSecondStep(username, tanChallenge);

        int[] internalIndices = tanChallenge.getChallengeIndexPositions();
        if (getTanListType() == TanListType.INDEXED_LIST) {
            // Internal positions are shifted to the numbering printed on the list, so {0, 4} with
            // startIndex 1 becomes {1, 5}; the internal array is left unchanged.
            int[] indicesOnPrintedList = new int[internalIndices.length];
            for (int i = 0; i < internalIndices.length; i++) {
                indicesOnPrintedList[i] = internalIndices[i] + startIndex;
            }

            LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "Asking tan user \"" + username + "\" to provide token at positions " + ArrayUtils.toString(indicesOnPrintedList));
            if (cType == ChallengeType.NEW) {
                return AuthenticationFailedChallenge.INDEX_CHALLENGE.createResult(indicesOnPrintedList).setTokenIdentifier(tanChallenge.getListId());

            } else {
                return AuthenticationFailedChallenge.RESPONSE_WRONG_INDEX_CHALLENGE.createResult(indicesOnPrintedList).setTokenIdentifier(tanChallenge.getListId());
            }

        } else {

            // Only MATRIX_CARD reaches this branch. Each internal position is handed to the
            // renderer, which maps it to the row and column labels of the printed card, and one
            // failing position aborts the whole challenge.
            MatrixChallengeCoordinate[] coords = new MatrixChallengeCoordinate[internalIndices.length];
            for (int i = 0; i < internalIndices.length; i++) {
                try {
                    int indexPosition = internalIndices[i];
                    ChallengeCoordinate coord = tokenListRenderer.getChallengeCoordinateFromIndexPosition(indexPosition);
                    coords[i] = new MatrixChallengeCoordinate(coord.getRowIdentifier(), coord.getColumnIdentifier());

                } catch (TokenRendererException e) {
                    throw new AuthenticatorException("Error converting internal index to challenge coordinate by token list renderer \"" +
                                                     tokenListRenderer.getClass().getName() + "\": " + e.getMessage(), e);
                }
            }

            LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "Asking tan user \"" + username + "\" to provide token at coordinates " + ArrayUtils.toString(coords));
            if (cType == ChallengeType.NEW) {
                return AuthenticationFailedChallenge.MATRIX_CHALLENGE.createResult(coords).setTokenIdentifier(tanChallenge.getListId());

            } else {
                return AuthenticationFailedChallenge.RESPONSE_WRONG_MATRIX_CHALLENGE.createResult(coords).setTokenIdentifier(tanChallenge.getListId());
            }
        }
    }

    // Plain lists have no positions to ask for, so the session moves to the second step with only
    // the username, and the result asks for the next token, adding the latest used token value
    // when one is known. In simulation the service is not queried, and the log reports no latest
    // token.
    private AuthenticationResult generateTokenListChallenge(TanChallengeSession session, String username, boolean simulate) throws TanServiceException {

        TanServerToken latestToken = simulate ? null : tanService.getLatestUsedToken(username);
        session.proceedToSecondStep(username);

        AuthenticationFailedToken res = AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
        if (latestToken != null) {
            res.setLastUsedToken(latestToken.getValue());
            LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "Asking user \"" + username + "\" for next token. Latest used token was " + latestToken.getValue());
        } else {
            LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "Asking user \"" + username + "\" for next token. (No latest used token)");
        }

        return res;
    }

    // Checks run in a fixed order: the deadline first, then the try count, and only then the
    // answer, so an expired or exhausted session fails without asking the TAN service. Both early
    // failures use the expired result kinds. Every outcome then resets the open-challenge record
    // and attaches CRAM_MATRIX factor info with the success flag, for all list types alike.
    private AuthenticationResult doAuthSecondStep(Credential credentials, TanChallengeSession session, boolean simulate) throws AuthenticatorException {

        ChallengeResponseCredential responseCredential = asChallengeResponseCredential(credentials);

        AuthenticationResult res;
        // Skipped when responseValidityMillis is 0, because the stored deadline then equals the
        // moment of the challenge. With validity 60000 and a challenge at T, a response at T plus
        // 70000 fails here.
        if ((responseValidityMillis > 0) && (System.currentTimeMillis() > session.getResponseValidUntil())) {
            AuditLogger.log(LogTypes.CHECK_CREDENTIAL_SAT, "Token for user \"" + session.getUsername() + "\" has expired. Authentication step fails.");
            res = (getTanListType() == TanListType.TOKEN_LIST)
                        ? AuthenticationFailedToken.TOKEN_EXPIRED.createResult()
                        : AuthenticationFailedChallenge.RESPONSE_EXPIRED.createResult().setTokenIdentifier(session.getTanServiceChallenge().getListId());

        } else if (session.getNumberOfTries() > maxRetries) {
            AuditLogger.log(LogTypes.CHECK_CREDENTIAL_SAT, "Maximum number or retries exceeded for user: \"" + session.getUsername() + "\". Authentication step fails.");
            res = (getTanListType() == TanListType.TOKEN_LIST)
                        ? AuthenticationFailedToken.TOKEN_EXPIRED.createResult()
                        : AuthenticationFailedChallenge.RESPONSE_EXPIRED.createResult().setTokenIdentifier(session.getTanServiceChallenge().getListId());

        } else if (getTanListType() == TanListType.TOKEN_LIST) {
            res = verifyTokenListResponse(session, responseCredential.getResponse(), simulate);

        } else if ((getTanListType() == TanListType.INDEXED_LIST) || (getTanListType() == TanListType.MATRIX_CARD)) {
            res = verifyIndexedResponse(session, responseCredential.getResponse(), simulate);

        } else {
            throw new AuthenticatorException("Don't know how to handle tan list type \"" + getTanListType().name()
                    + "\". Use later version of this plugin if available.");
        }

        resetOpenChallengeInfo(session.getUsername(), simulate);

        res.withAuthenticationFactorInfo(AuthenticationFactorInfo.factorInfoFromDetail(
                KnownAuthenticationFactorDetail.CRAM_MATRIX, res.authenticationSucceeded()));

        return addAuthResultMetaData(res);
    }

    // Treats the whole response as one token. A wrong token raises the try count and then either
    // ends with TOKEN_WRONG or restarts the deadline and asks again. If the count starts at zero
    // and maxRetries is 2, the first and second wrong answers get TOKEN_WRONG_TRY_AGAIN and the
    // third gets TOKEN_WRONG.
    private AuthenticationResult verifyTokenListResponse(TanChallengeSession session, String response, boolean simulate) throws AuthenticatorException {

        boolean tokenOk;
        try {
            tokenOk = checkTokenListResponse(session, response, simulate);

        } catch (TanServiceException e) {
            throw new AuthenticatorException("Error checking token: " + e.getMessage(), e);
        }

        if (tokenOk) {
            LOG.info(LogTypes.LOGIN_SUCCESSFUL_SAT, "Accepted token for user \"" + session.getUsername() + "\"");
            return new AuthenticationSuccessful(new AuthenteeImpl(session.getUsername()));

        } else {
            session.increaseNumberOfTries();
            if (session.getNumberOfTries() > maxRetries) {
                LOG.info(LogTypes.AUTHENTICATION_FAILED_SAT, "Token wrong for user \"" + session.getUsername() + "\"");
                return AuthenticationFailedToken.TOKEN_WRONG.createResult();

            } else {
                LOG.info(LogTypes.AUTHENTICATION_FAILED_SAT, "Token wrong for user \"" + session.getUsername() + "\", try again!");
                // A retry gets a full new validity window rather than what was left of the old
                // one.
                session.setResponseValidUntil(System.currentTimeMillis() + responseValidityMillis);
                return AuthenticationFailedToken.TOKEN_WRONG_TRY_AGAIN.createResult();
            }
        }
    }

    // Short-circuits in simulation, so the service is not asked and the answer counts as wrong.
    private boolean checkTokenListResponse(TanChallengeSession session, String response, boolean simulate) throws TanServiceException {
        return !simulate && tanService.checkToken(session.getUsername(), new TokenImpl(response));
    }

    // Splits the response on whitespace into one token per requested position, so "ab12 cd34"
    // gives two tokens, and has the service compare them with the challenge in the session. Wrong
    // answers are counted as on the plain list path, but a retry returns a challenge from
    // generateMatrixChallenge, which stores a new challenge in the session when
    // newChallengeOnRetry is set.
    private AuthenticationResult verifyIndexedResponse(TanChallengeSession session, String response, boolean simulate) throws AuthenticatorException {
        String[] tokenStrings = StringUtils.split(response);
        TanServerToken[] tokens = new TanServerToken[tokenStrings.length];
        for (int i = 0; i < tokenStrings.length; i++) {
            tokens[i] = new TokenImpl(tokenStrings[i]);
        }

        try {
            boolean tokenOk = checkIndexedResponse(session, tokens, simulate);
            if (tokenOk) {
                LOG.info(LogTypes.LOGIN_SUCCESSFUL_SAT, "Accepted token for user \"" + session.getUsername() + "\"");
                return new AuthenticationSuccessful(new AuthenteeImpl(session.getUsername()));

            } else {
                session.increaseNumberOfTries();
                if (session.getNumberOfTries() > maxRetries) {
                    LOG.info(LogTypes.AUTHENTICATION_FAILED_SAT, "Token wrong for user \"" + session.getUsername() + "\"");
                    // The final failure carries the list id of the challenge that was answered.
                    return AuthenticationFailedChallenge.RESPONSE_WRONG.createResult().setTokenIdentifier(session.getTanServiceChallenge().getListId());

                } else {
                    LOG.info(LogTypes.AUTHENTICATION_FAILED_SAT, "Token wrong for user \"" + session.getUsername() + "\", try again!");
                    session.setResponseValidUntil(System.currentTimeMillis() + responseValidityMillis);

                    ChallengeType type = newChallengeOnRetry ? ChallengeType.RETRY_NEW : ChallengeType.RETRY_OLD;
                    // simulate is passed as unknownUser here as well, so a simulated RETRY_NEW
                    // requests a challenge for a non-existing user.
                    return generateMatrixChallenge(session, session.getUsername(), type, simulate);
                }
            }
        } catch (TanServiceException e) {
            throw new AuthenticatorException("Error checking token: " + e.getMessage(), e);
        }

    }

    // As with plain tokens, simulation never reaches the service and reports a wrong answer;
    // otherwise the tokens are checked against the challenge held in the session.
    private boolean checkIndexedResponse(TanChallengeSession session, TanServerToken[] tokens, boolean simulate) throws TanServiceException {
        return !simulate && tanService.checkResponse(tokens, session.getTanServiceChallenge());
    }

    // Second-step precondition, rejected in the same way as asUserCredential.
    private ChallengeResponseCredential asChallengeResponseCredential(Credential credentials) throws AuthenticatorException {
        if (!(credentials instanceof ChallengeResponseCredential)) {
            throw new AuthenticatorException("credentials object is not of required type \"" +
                    ChallengeResponseCredential.class.getName() + "\" but of type \"" + credentials.getClass().getName() + "\"");
        }

        return (ChallengeResponseCredential) credentials;
    }

    // Supplies the only session type castSession accepts, with each call starting from a new
    // session.
    @Override
    public TanChallengeSession getAuthenticationSession() {
        return new TanChallengeSession();
    }

    // All branching reads the list type through this protected getter rather than the field, so a
    // subclass can override it.
    @VisibleForTesting
    protected TanListType getTanListType() {
        return tanListType;
    }

    // Hook run on a plugin configuration; its only check is that MATRIX_CARD has a renderer, and
    // the validation environment argument is not read.
    @ConfigurationValidator
    public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        assureTokenListRendererForMatrixCards(config, env, context);
    }

    private static void assureTokenListRendererForMatrixCards(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
        // Reads the effective configured value rather than the instance field, because this static
        // check works on the configuration, not on an instance.
        TanListType tanListType = (TanListType) EnumPropertyValueReader.effectiveConfigEnum(config, TAN_LIST_TYPE_FIELD, env, context);

        if (isMatrixCardAndTokenListRendererIsNotConfigured(config, env, context, tanListType)) {
            throw new PropertyConstraintViolationException(TOKEN_LIST_RENDERER_FIELD, config, env, context,
                    "If the tan list type is \"" + TanListType.MATRIX_CARD.name() + "\", a token list renderer MUST be configured.");
        }
    }

    // True only for MATRIX_CARD with no effective renderer value; INDEXED_LIST and TOKEN_LIST
    // never trigger the violation.
    private static boolean isMatrixCardAndTokenListRendererIsNotConfigured(PluginConfiguration config, ConfigurationEnvironment env,
                                                                           ConfigurationContext context, TanListType tokenListType) throws ConfigurationException {
        return TanListType.MATRIX_CARD == tokenListType
                && PluginPropertyValueReader.effectivePluginPropertyValue(config, TOKEN_LIST_RENDERER_FIELD, env, context) == null;
    }

    // Delegates wholly to the TAN service; unlike the authentication steps, it does not look at
    // unanswered challenges.
    @Override
    public boolean hasSuitableCredential(String username) {
        return tanService.hasToken(username);
    }

    // The package-private setters from here on assign plugin properties directly, so tests can
    // configure an instance without a plugin configuration.
    @VisibleForTesting
    void setTanService(TanService tanSvc) {
        tanService = tanSvc;
    }

    @VisibleForTesting
    void setTokenListRenderer(TokenListRenderer tokenListRenderer) {
        this.tokenListRenderer = tokenListRenderer;
    }

    @VisibleForTesting
    void setTanListType(TanListType tanListType) {
        this.tanListType = tanListType;
    }

    @VisibleForTesting
    void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    @VisibleForTesting
    void setResponseValidityMillis(int responseValidityMillis) {
        this.responseValidityMillis = responseValidityMillis;
    }

    @VisibleForTesting
    void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    // Public read access to the retry setting; verifyIndexedResponse reads the field directly
    // rather than through this getter.
    public boolean isNewChallengeOnRetry() {
        return newChallengeOnRetry;
    }

    @VisibleForTesting
    void setNewChallengeOnRetry(boolean newChallengeOnRetry) {
        this.newChallengeOnRetry = newChallengeOnRetry;
    }

    @VisibleForTesting
    void setCountUnansweredChallenges(boolean countUnansweredChallenges) {
        this.countUnansweredChallenges = countUnansweredChallenges;
    }

    @VisibleForTesting
    void setUnansweredChallengeTimeout(int unansweredChallengeTimeout) {
        this.unansweredChallengeTimeout = unansweredChallengeTimeout;
    }

    @VisibleForTesting
    void setMaxUnansweredChallenges(int maxUnansweredChallenges) {
        this.maxUnansweredChallenges = maxUnansweredChallenges;
    }

}
