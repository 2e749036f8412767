/*
 * Checks one-time passwords against a user's Vasco tokens: it loads the tokens through the token
 * data provider and hands each one to the Vasco handler. verifyToken asks the provider for the
 * user's assigned, active, response-only tokens. It tries each Vasco-typed token in turn and stops
 * at the first one that accepts the password. Every token it tries is written back through the
 * provider, whether it matched or not. Sessions hold nothing, and the calls for a next token or
 * the latest used token are not supported.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.vasco;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.tokenverifier.Session;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifier;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierException;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.core.misc.util.vasco.VascoHandler;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "A token verifier based on the Vasco Vacman controller.")
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VascoTokenVerifier implements TokenVerifier {

	private static final ELogger LOG = ELoggerFactory.getLogger(VascoTokenVerifier.class);

	/**
	 * Required plugin property; it performs the actual OTP check for each candidate token.
	 */
	@PluginProperty(description = "The Vasco Handler uses the native Vacman Controller to verify the OTPs.", optional = false)
	private VascoHandler vascoHandler;

	/**
	 * Required and bound through the global plugin reference globalTokenDataProvider; it is used
	 * both to query tokens and to persist their state after each check.
	 */
	@PluginProperty(description = "Token Data Provider that manages the Vasco tokens.", optional = false, globalPluginReference = "globalTokenDataProvider")
	private TokenDataProvider tokenDataProvider;


	@Override
	public Session createNewSession() {
		// Each call returns a new, empty session object.
		return new VascoSession();
	}

	@Override
	public TokenVerifierResponse verifyToken(Session session, String userName, String tokenString) throws TokenVerifierException {
		List<TokenBean> tokenList;

		// Same filter as hasToken: response-only mode, assigned, tied to this user, and active. A
		// persistence failure is rethrown as TokenVerifierException.
		try {
			tokenList = tokenDataProvider.get(VascoToken.getAuthenticationModeFilter(VascoToken.AuthenticationMode.RESPONSE_ONLY)
				.filterAssigned(true)
				.filterUserForMultiassignmentTokens(userName)
				.filterActive(true));
		} catch (PersisterException e) {
			throw new TokenVerifierException("Could not retrieve user and token.", e);
		}

		// An empty list falls through to TOKEN_DENIED; tokens of other types are skipped and are
		// not updated.
		for (TokenBean token : tokenList) {
			if (token.getType().equals(KnownTokenTypes.VASCO.getId())) {
				try {
					// find whether the given token corresponds
					final TokenVerifierResponse result = vascoHandler.verifyToken(new VascoToken(token), tokenString);

					// Any response other than an accepted password moves on to the next token,
					// which is how the matching token among several is found.
					if (result.equals(TokenVerifierResponse.TOKEN_ACCEPTED)) {
						// The validity range, with both ends inclusive, is checked only after the
						// password matched, so a correct OTP from an expired or not-yet-valid
						// token yields TOKEN_INACTIVE rather than TOKEN_DENIED.
						if (!token.getValidityRange().isInInclusiveRange(new Date())) {
							return TokenVerifierResponse.TOKEN_INACTIVE;
						}
						try {
							// Obsolete tokens that this token references are deactivated before
							// acceptance; if that fails, the call throws instead of accepting.
							tokenDataProvider.deactivateReferencedObsoletesToken(token);
						} catch (PersisterException e) {
							throw new TokenVerifierException("Could not handle obsoleteToken", e);
						}

						// The usage time is set on the bean only; it reaches storage through the
						// finally block.
						token.handleLatestUsage(new Date());
						return TokenVerifierResponse.TOKEN_ACCEPTED;
					}
				} finally {
					// Runs for every Vasco token tried, whether it was accepted, inactive, denied
					// or threw, so the bean's state is persisted each time. An update failure
					// throws from here and replaces any result already being returned or any
					// exception already in flight.
					try {
						tokenDataProvider.updateToken(token);
					} catch (Exception e) {
						throw new TokenVerifierException("Could not update token using tokenDataProvider", e);
					}
				}
			}
		}
		// Reached when no token accepted the password, including when the user has no matching
		// tokens.
		return TokenVerifierResponse.TOKEN_DENIED;
	}

	@Override
	public String getLatestUsedToken(Session session, String userName) {
		throw new UnsupportedOperationException("getLatestUsedToken() not supported by VascoTokenVerifier");
	}

	@Override
	public TokenVerifierResponse verifyNextToken(Session session, String nextToken) throws IllegalStateException, UnsupportedOperationException {
		throw new UnsupportedOperationException("verifyNextToken() not supported by VascoTokenVerifier");
	}

	@Override
	public AuthenticationMethod getAuthenticationMethod() {
		return KnownAuthenticationMethods.VASCO_OTP;
	}

	@Override
	public Optional<AuthenticationFactorInfo> getFactorInfo(final boolean authenticationWasSuccessful) {
		return Optional.of(AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_DIGIPASS, authenticationWasSuccessful));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasToken(String username) {
		try {
			// Unlike verifyToken, this does not check the token type, so any token passing the
			// filter counts.
			List<TokenBean> tokenList = tokenDataProvider.get(VascoToken.getAuthenticationModeFilter(VascoToken.AuthenticationMode.RESPONSE_ONLY)
				.filterAssigned(true)
				.filterUserForMultiassignmentTokens(username)
				.filterActive(true));
			return !tokenList.isEmpty();
		} catch (PersisterException e) {
			// A lookup failure is logged and reported as having no token, rather than thrown.
			LOG.warn(LogTypes.CONFIGURATION_ERROR, "VascoTokenVerifier: Problem loading credentials for user: " + username, e);
			return false;
		}
	}

}
