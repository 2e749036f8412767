/*
 * Verifies OATH one-time passwords for a user against the credential held by the configured
 * persister, and writes the credential back after each accepted token. verifyToken checks the
 * session type and records the user name in the session. It then loads and vets the credential
 * bean and hands the code comparison to OathTokenVerifierDelegate. The bean is persisted only when
 * the delegate accepts, because the delegate updates the stored counter or offset in place.
 * verifyNextToken reuses the user name kept in the session, so that session must already have gone
 * through verifyToken. The settings object supplies both the persister and the delegate's
 * configuration and must be set before any call.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.oathotp;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.tokenverifier.Session;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifier;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierException;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * The OATH OTP token verifier.
 * </p>
 *
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "OATH OTP Token Verifier",
        description = "<p>This is an OATH OTP token verifier implementation. It can be used"
                + " to verify counter-based HOTP one-time passwords (event-triggered,"
                + " incrementing counter) or time-based TOTP one-time passwords."
                + " OATH is compatible with standard authenticator apps, e.g. Goole Authenticator."
                + " <p>References:<br/>"
                + "HOTP RFC 4226 http://www.ietf.org/rfc/rfc4226.txt<br/>"
                + "TOTP http://www.ietf.org/id/draft-mraihi-totp-timebased-06.txt<br/>"
                + "</p>")
@PluginLicenseRestriction(moduleAffiliation = {OathOtpTokenVerifier.MOBILE_OTP, "OathOtp"})
public class OathOtpTokenVerifier implements TokenVerifier {
    // Licensing module name, listed together with "OathOtp" in the license restriction above.
    static final String MOBILE_OTP = "MobileOTP";

    private static final ELogger LOG = ELoggerFactory.getLogger(OathOtpTokenVerifier.class);

    /**
     * The OATH OTP settings.
     */
    @PluginProperty(
            description = "The OATH OTP settings.",
            optional = false)
    private OathOtpSettings oathOtpSettings;


    /**
     * {@inheritDoc}
     */
    @Override
    public TokenVerifierResponse verifyToken(final Session session, final String userName,
                                             final String token) throws TokenVerifierException {
        // Rejects a null session up front with a clear message; otherwise verifySessionType would
        // fail inside its own error message when calling getClass on null.
        Objects.requireNonNull(session, "Session is null");
        HmacOtpSession otpSession = verifySessionType(session);
        // The user name is stored before any check, so a later verifyNextToken on this session
        // targets the same user even when this attempt fails.
        otpSession.setUsername(userName);
        Result<CredentialBean, TokenVerifierResponse> beanResult = loadCredentialBean(userName);
        // A failure result already carries the caller's response (inactive credential or unknown
        // user), so nothing is verified or persisted.
        if (beanResult.isFailure()) {
            return beanResult.getFailure();
        }
        CredentialBean credBean = beanResult.get();
        TokenVerifierResponse resp = OathTokenVerifierDelegate.oathTokenVerifierDelegate(oathOtpSettings)
                .checkToken(userName, token, credBean);
        // Only an accepted token is persisted, because only then has the delegate rewritten the
        // credential data with a refreshed counter or offset, and it may have promoted the next
        // credential to current. Denied tokens and NEXT_TOKEN_REQUIRED leave the stored credential
        // unchanged.
        if (resp == TokenVerifierResponse.TOKEN_ACCEPTED) {
            try {
                // Each persister failure becomes a TokenVerifierException, so an accepted token
                // whose new state cannot be saved is reported as an error rather than as success.
                oathOtpSettings.getCredentialPersister().makeCredentialPersistent(userName,
                        credBean);
            } catch (final NotFoundException exception) {
                throw new TokenVerifierException("User deleted during login.", exception);
            } catch (final NotUniqueException exception) {
                throw new TokenVerifierException("User added during login.", exception);
            } catch (final PersisterException exception) {
                throw new TokenVerifierException("Could not persist refreshed challenge.",
                        exception);
            }
        }
        return resp;
    }

    // Returns the credential only if it is usable. Inactive or empty credentials and unknown users
    // map to a failure response; data in a non-string encoding and other persister errors throw
    // instead.
    private Result<CredentialBean, TokenVerifierResponse> loadCredentialBean(final String username)
            throws TokenVerifierException {
        try {
            CredentialBean credBean =
                    oathOtpSettings.getCredentialPersister().getPersistentCredentialByUsername(username);
            if (!credBean.isReallyActive()) {
                LOG.debug("OATH credential is not really active.");
                return Result.failure(TokenVerifierResponse.TOKEN_INACTIVE);
            }
            // An inactive credential and one without current data both answer TOKEN_INACTIVE, so
            // the caller cannot tell them apart.
            if (!credBean.hasCurrentData()) {
                LOG.debug("OATH credential has no current data.");
                return Result.failure(TokenVerifierResponse.TOKEN_INACTIVE);
            }
            // The delegate deserializes the current data from its string form, so any other
            // encoding cannot be checked.
            if (credBean.getInitializedCurrent().getEncoding() != CredentialBean.CredentialDataEncoding.STRING) {
                throw new TokenVerifierException(
                        "Cannot process OATH credential data because it is not of string type.");
            }
            return Result.result(credBean);
        } catch (final NotFoundException exception) {
            LOG.debug("User not found: " + username);
            return Result.failure(TokenVerifierResponse.TOKEN_DENIED);
        } catch (final PersisterException exception) {
            throw new TokenVerifierException("Could not load user '" + username + "' from persister.",
                    exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return KnownAuthenticationMethods.OATH_OTP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<AuthenticationFactorInfo> getFactorInfo(final boolean authenticationWasSuccessful) {
        // The factor detail is always OTP_OATH; only the success flag varies with the argument.
        return Optional.of(
                AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_OATH,
                        authenticationWasSuccessful));
    }

    /**
     * Checks whether the user's credential has current data.
     *
     * @return true if current credential data exists, false otherwise or if loading fails
     */
    @Override
    public boolean hasToken(final String username) {
        // Unlike verifyToken, this only looks for current data and ignores whether the credential
        // is active. Any PersisterException is logged and reported as false.
        try {
            CredentialBean credentialBean = oathOtpSettings.getCredentialPersister()
                    .getPersistentCredentialByUsername(username);
            return credentialBean.hasCurrentData();
        } catch (final PersisterException e) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR,
                    "OathOtpTokenVerifier: Problem loading credentials for user: "
                            + username, e);
            return false;
        }
    }

    /**
     * Make sure to use the correct session type.
     */
    private static HmacOtpSession verifySessionType(final Session otpSession) throws TokenVerifierException {
        // Only sessions from this class's createNewSession can pass, since HmacOtpSession is
        // private.
        if (!(otpSession instanceof HmacOtpSession)) {
            throw new TokenVerifierException("Used wrong session type. Expected: " +
                    HmacOtpSession.class.getName()
                    + " but provided " + otpSession.getClass().getName() + ".");
        }
        return (HmacOtpSession) otpSession;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Session createNewSession() {
        // A new session starts with a null user name until verifyToken sets it.
        return new HmacOtpSession();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLatestUsedToken(final Session session, final String userName) {
        // not supported
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TokenVerifierResponse verifyNextToken(final Session session, final String nextToken)
            throws TokenVerifierException, IllegalStateException {
        HmacOtpSession otpSession = verifySessionType(session);
        // Uses the user name remembered from the earlier verifyToken call; a session that never
        // went through verifyToken passes a null user name.
        return verifyToken(otpSession, otpSession.getUsername(), nextToken);
    }

    /**
     * Session remembering the user name between token verifications.
     */
    @Data
    private static final class HmacOtpSession implements Session {
        /**
         * Written by verifyToken and read back by verifyNextToken.
         */
        private String username;
    }
}
