/*
 * Deterministic TokenVerifier whose answer depends only on the token string: fixed six-digit
 * values map to each TokenVerifierResponse or to an exception, so authentication flows can be
 * driven down every branch. The session and user name are never read, and sessions carry no state.
 * verifyToken and verifyNextToken use the same lookup, except that the next-token path has no
 * new-PIN-required case. getLatestUsedToken, hasToken and getFactorInfo return fixed values.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier;

import com.taldezo.iam.common.api.domain.model.authentication.factor.SimpleAuthenticationFactorDetail;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.tokenverifier.Session;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifier;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierException;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse.NEW_PIN_ACCEPTED;
import static com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse.NEW_PIN_REQUIRED;
import static com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse.NEXT_TOKEN_REQUIRED;
import static com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse.TOKEN_ACCEPTED;
import static com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse.TOKEN_DENIED;

/**
 * The description is assembled from the constants below, so changing a constant also changes the
 * published plugin text.
 */
@Plugin(description = "A dummy token verifier implementation that can be used for testing. It's behaviour is based on the token to be verified. "
            + "<ul>"
            + "\t<li>The token <code>" + DummyTokenVerifier.VALID_TOKEN + "</code> is accepted.</li> "
            + "\t<li>The token <code>" + DummyTokenVerifier.NEXT_TOKEN_REQUIRED_TOKEN + "</code> leads to the next token mode.</li> "
            + "\t<li>The token <code>" + DummyTokenVerifier.NEW_PIN_REQUIRED_TOKEN + "</code> leads to a new pin being required.</li> "
            + "\t<li>The token <code>" + DummyTokenVerifier.NEW_PIN_ACCEPTED_TOKEN + "</code> leads to a new pin being accepted.</li> "
            + "\t<li>The token <code>" + DummyTokenVerifier.EXCEPTION_TOKEN + "</code> results in a TokenVerifierException.</li> "
            + "\t<li>All other tokens are denied.</li> "
            + "</ul> "
            + "The last used token is always <code>" + DummyTokenVerifier.LATEST_USED_TOKEN + "</code>. "
            + "<p>There are no configuration properties</p>."

)
@Builder
@NoArgsConstructor
public class DummyTokenVerifier implements TokenVerifier {

    public static final String VALID_TOKEN = "123456";
    public static final String NEXT_TOKEN_REQUIRED_TOKEN = "111111";
    public static final String NEW_PIN_REQUIRED_TOKEN = "222222";
    public static final String NEW_PIN_ACCEPTED_TOKEN = "333333";
    public static final String EXCEPTION_TOKEN = "999999";
    /**
     * No branch matches this value, so it gets TOKEN_DENIED like any other unlisted token.
     */
    public static final String INVALID_TOKEN = "000000";

    /**
     * getLatestUsedToken returns this for every session and user. No verify branch matches it, so
     * verifying this value yields TOKEN_DENIED.
     */
    public static final String LATEST_USED_TOKEN = "555555";

    @Override
    public Session createNewSession() {
        // An empty anonymous Session is enough, because no method here reads the session.
        return new Session(){};
    }

    @Override
    public TokenVerifierResponse verifyToken(Session session, String userName, String token) throws TokenVerifierException {
        // The null check runs before any equals call, so a null token fails with this message
        // instead of a NullPointerException.
        if (token == null) {
            throw new IllegalArgumentException("token null");
        }
        // Matching is exact String equality, so "123456 " with a trailing space falls through to
        // TOKEN_DENIED.
        if (token.equals(VALID_TOKEN)) {
            return TOKEN_ACCEPTED;
        }
        else if (token.equals(NEXT_TOKEN_REQUIRED_TOKEN)) {
            return NEXT_TOKEN_REQUIRED;
        }
        else if (token.equals(NEW_PIN_REQUIRED_TOKEN)) {
            return NEW_PIN_REQUIRED;
        }
        else if (token.equals(NEW_PIN_ACCEPTED_TOKEN)) {
            return NEW_PIN_ACCEPTED;
        }
        else if (token.equals(EXCEPTION_TOKEN)) {
            // Thrown rather than returned, so callers can exercise their TokenVerifierException
            // handling.
            throw new TokenVerifierException("test exception thrown by dummy token verifier");
        }
        else {
            return TOKEN_DENIED;
        }
    }

    @Override
    public TokenVerifierResponse verifyNextToken(Session session, String nextToken)
            throws TokenVerifierException, IllegalStateException, UnsupportedOperationException {
        // There is no null check here, so a null nextToken fails with NullPointerException from
        // equals. NEW_PIN_REQUIRED_TOKEN has no branch in this method, so "222222" returns
        // TOKEN_DENIED in next-token mode.
        if (nextToken.equals(VALID_TOKEN)) {
            return TOKEN_ACCEPTED;
        }
        else if (nextToken.equals(NEXT_TOKEN_REQUIRED_TOKEN)) {
            return NEXT_TOKEN_REQUIRED;
        }
        else if (nextToken.equals(NEW_PIN_ACCEPTED_TOKEN)) {
            return NEW_PIN_ACCEPTED;
        }
        else if (nextToken.equals(EXCEPTION_TOKEN)) {
            throw new TokenVerifierException("test exception thrown by dummy token verifier");
        }
        else {
            return TOKEN_DENIED;
        }
    }

    @Override
    public String getLatestUsedToken(Session session, String userName) {
        return LATEST_USED_TOKEN;
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return KnownAuthenticationMethods.TOKEN;
    }

    @Override
    public boolean hasToken(String username) {
        // Reports a token for every user name, including null, without looking anything up.
        return true;
    }

    @Override
    public Optional<AuthenticationFactorInfo> getFactorInfo(boolean authenticationWasSuccessful) {
        // The result is always present, with a detail named "dummy" of factor kind TOKEN. The
        // success flag is passed through unchanged.
        return Optional.of(AuthenticationFactorInfo.factorInfoFromDetail(new SimpleAuthenticationFactorDetail("dummy", KnownAuthenticationFactor.TOKEN), authenticationWasSuccessful));
    }
}
