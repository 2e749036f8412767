/*
 * Verifies one-shot tokens by delegating to a configured TanService: the raw string is wrapped in
 * a TokenImpl, and the service's boolean becomes TOKEN_ACCEPTED or TOKEN_DENIED. tanService must
 * be set, through plugin configuration, the builder or the all-args constructor, before
 * verifyToken or getLatestUsedToken is called. Sessions are empty TanSession objects that are
 * null-checked but never read. TanServiceException is rethrown as TokenVerifierException, and
 * next-token mode is rejected outright.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;
import com.taldezo.iam.core.misc.tanserver.core.impl.TokenImpl;
import com.taldezo.iam.core.misc.tanserver.service.TanService;
import com.taldezo.iam.core.misc.tanserver.service.TanServiceException;
import com.taldezo.iam.core.misc.tokenverifier.Session;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifier;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierException;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse.TOKEN_ACCEPTED;
import static com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse.TOKEN_DENIED;

@Plugin(displayName = "TAN Token Verifier",
        description = "A token verifier based on the TAN service extension point.")
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TanTokenVerifier implements TokenVerifier {

    /**
     * optional = false marks this as mandatory configuration. After the no-args constructor it
     * stays null until it is assigned.
     */
    @PluginProperty(description = "The TAN service plugin to use.", optional = false)
    private TanService tanService;

    @Override
    public Session createNewSession() {
        return new TanSession();
    }

    @Override
    public TokenVerifierResponse verifyToken(Session session, String userName, String token) throws TokenVerifierException {
        // All three arguments are validated before the service is called, so bad input never
        // reaches the TanService. The session is only checked, not used.
        if (session == null) throw new IllegalArgumentException("session null");
        if (userName == null)  throw new IllegalArgumentException("user name null");
        if (token == null) {
            throw new IllegalArgumentException("token null");
        }
        // The string is passed to the service as is; no format or length check happens here.
        TanServerToken t = new TokenImpl(token);
        try {
            // Only a boolean comes back, so this verifier produces just TOKEN_ACCEPTED or
            // TOKEN_DENIED, never a next-token or PIN response.
            boolean tokenOk = tanService.checkToken(userName, t);
            if (tokenOk) {
                return TOKEN_ACCEPTED;
            }
            else {
                return TOKEN_DENIED;
            }
        }
        catch (TanServiceException e) {
            // The TanServiceException is kept as the cause, so the service's failure details stay
            // available to the caller.
            throw new TokenVerifierException("exception while verifying token", e);
        }
    }

    @Override
    public TokenVerifierResponse verifyNextToken(Session session, String nextToken)
            throws IllegalStateException, UnsupportedOperationException {
        // Every call throws. The plugin display name is included so the message identifies which
        // configured verifier refused.
        throw new UnsupportedOperationException("next token mode not supported by this token verifier (" + PluginLoader.getDisplayName(this) + ")");
    }

    @Override
    public String getLatestUsedToken(Session session, String userName)
            throws TokenVerifierException {
        if (session == null) throw new IllegalArgumentException("session null");
        if (userName == null)  throw new IllegalArgumentException("user name null");
        try{
            TanServerToken t = tanService.getLatestUsedToken(userName);
            // A null token from the service is returned as null rather than treated as an error.
            return t == null ? null : t.getValue();
        }
        catch (TanServiceException e) {
            // The user name is put in the message to show which lookup failed, and the service
            // exception is kept as the cause.
            throw new TokenVerifierException("error retrieving latest used token for user \"" + userName + "\"", e);
        }
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return KnownAuthenticationMethods.TAN;
    }

    @Override
    public Optional<AuthenticationFactorInfo> getFactorInfo(boolean authenticationWasSuccessful) {
        // The CRAM_MATRIX detail is reported for both outcomes; only the success flag varies.
        return Optional.of(AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.CRAM_MATRIX, authenticationWasSuccessful));
    }

    @Override
    public boolean hasToken(String username) {
        // Claims a token for every user without asking the TanService.
        return true;
    }
}
