package com.taldezo.iam.core.misc.tokenverifier;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;

import java.util.Optional;

/**
 * Encapsulates execution of native challenge-response tokens.
 */
public interface TokenVerifier {

    /**
     * Creates a new session to remember information regarding this tokens. May be null if no session is required.
     *
     * @return the new session
     */
    Session createNewSession();

    /**
     * Verifies the token and returns the response (if any). Some results might require execution of
     * {@link #verifyNextToken(Session, String)}.
     *
     * @param session
     *            the session or null
     * @param name
     *            the name of the user as entered in the dialog
     * @param token
     *            the token as entered in the dialog
     * @return the next challenge if any or an optional that is empty. Furthermore the {@code accepted} attribute
     *         specifies whether it is accepted as an answer.
     * @throws TokenVerifierException
     *             when there is an internal error like an invalid pin or hostParams
     */
    TokenVerifierResponse verifyToken(Session session, String name, String token) throws TokenVerifierException;

    /**
     * Tries to capture the latest token that would have been accepted as a valid login if provided. Same parameters as
     * for {@link #verifyToken(Session, String, String)}. Useful to prevent an application from sending the same one to
     * the Authentication Engine.
     *
     * @param session
     *            the session or null
     * @param name
     *            the name of the user as entered in the dialog
     * @return latest token or null
     * @throws TokenVerifierException
     *             if the information about the latest token can't be determined, a token couldn't be calculated, an
     *             internal error occurred
     */
    String getLatestUsedToken(Session session, String name) throws TokenVerifierException;

    /**
     * Verifies the next token and returns the new response. Will throw the same exception as
     * {@link #verifyToken(Session, String, String)}. Only used if it previously fulfilled the requirement. See
     * {@link TokenVerifierResponse}.
     *
     * @param session
     *            the session or null
     * @param token
     *            -- the token as entered in the dialog
     * @return the response
     * @throws TokenVerifierException
     *             when there is an internal error like an empty pin or invalid hostParas
     * @throws IllegalStateException
     *             when the verification can't continue
     * @throws UnsupportedOperationException
     *             when not supported
     */
    TokenVerifierResponse verifyNextToken(Session session, String token) throws TokenVerifierException,
            IllegalStateException, UnsupportedOperationException;

    /**
     * @return the short description of the authentication method supported
     * @deprecated Use {@link TokenVerifier#getAuthenticationMethod} instead
     */
    @Deprecated
    default String getAuthMethodShortDesc() {
        // The deprecated accessor delegates to getAuthenticationMethod, so an implementation only
        // supplies the method object and both descriptions come from the same source.
        return getAuthenticationMethod().getShortDescription();
    }

    /**
     * @return the authentication method
     */
    AuthenticationMethod getAuthenticationMethod();

    /**
     * @return information about the authentication factor used after authentication was executed (this might be called
     *         at runtime later, when the token ingredients changed, e.g. after the user performed the mobile onboarding,
     *         an MfaToken is no longer seedless, but it was seedless at authentication time).
     */
    @SuppressWarnings("unused")
    default Optional<AuthenticationFactorInfo>
            getFactorInfo(@SuppressWarnings("unused") boolean authenticationWasSuccessful) {
        // By default no factor information is reported, whatever authenticationWasSuccessful is.
        // An override builds the info when called, which may be after authentication, so it can
        // reflect a token state that has changed since then.
        return Optional.empty();
    }

    /**
     * Does this verifier have a token?
     *
     * @param username
     *            the name of the user
     * @return true, if a token is available
     */
    boolean hasToken(String username);
}
