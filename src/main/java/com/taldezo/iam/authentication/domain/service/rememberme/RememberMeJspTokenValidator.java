/*
 * Validates a signed remember-me JWT from a JSP cookie and turns it into a RememberMeJspToken, or
 * gives empty when a check fails. validateToken parses the raw string and checks its typ header,
 * then requires HS512 and verifies the HMAC signature with the given key. After that it maps the
 * claims and drops the token if it is expired for the given lifetime. extractHmacKeyId parses the
 * same string but reads only the kid header, without checking the signature. The class holds no
 * state, and each call works only on its arguments.
 */
package com.taldezo.iam.authentication.domain.service.rememberme;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspSecret;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspToken;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspTokenHmacKey;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspTokenHmacKeyId;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmHmac;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifierImpl;
import com.taldezo.iam.common.domain.model.jwt.signature.KeyId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenLifetime;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmHmac.HS512;
import static com.taldezo.iam.elog.api.ELoggerFactory.getLogger;
import static java.lang.String.format;
import static java.util.Optional.empty;

public final class RememberMeJspTokenValidator {

	public static final JwsAlgorithmHmac DEFAULT_ALGORITHM = JwsAlgorithmHmac.HS512;
	/**
	 * Claim name for the instant the token was first generated; mapToJspToken rejects tokens
	 * without it and uses it as the generation timestamp.
	 */
	public static final String JWT_CLAIM_INITIALLY_GENERATED_AT = "iga";

	private static final ELogger LOG = getLogger(RememberMeJspTokenValidator.class);

	private RememberMeJspTokenValidator() {
		throw new AssertionError("utility class");
	}

	public static Optional<RememberMeJspToken> validateToken(
			final RememberMeJspSecret rawRememberMeJwt,
			final RememberMeJspTokenHmacKeyId jspKeyId,
			final RememberMeJspTokenHmacKey jspHmacKey,
			final RememberMeTokenLifetime lifetime) {

		// Parsing failures (no valid JWS, or a typ header that is missing or not JWT) throw
		// IllegalArgumentException. This method does not catch it, so the exception reaches the
		// caller instead of becoming an empty result.
		JsonWebSignatureToken jwsToken = parseSignedJwt(rawRememberMeJwt.getRawJwt());

		final String algorithmFromJWT = jwsToken.header().algorithmName();
		// Checked before the signature, so a token that declares any other algorithm is rejected
		// without an attempt to verify it.
		if (!algorithmFromJWT.equals(HS512.name())) {
			LOG.info(format("Unexpected hash signature algorithm: %s ; expected %s", quote(algorithmFromJWT), quote(DEFAULT_ALGORITHM.name())));
			return empty();
		}

		final JwsVerifier verifier = JwsVerifierImpl.hmacJwsVerifier(jspHmacKey.getKey().bytes());
		if (!verifier.verify(jwsToken)) {
			LOG.info("Signature of JSP Remember-Me Cookie could not be verified.");
			return empty();
		}

		// Inside mapToJspToken, the expected key id is compared against both the kid header and
		// the sub claim.
		Optional<RememberMeJspToken> token = mapToJspToken(jwsToken, jspKeyId, jwsToken.header().keyId());

		// The filter turns an expired token into empty; isExpired decides using the supplied
		// lifetime.
		return token.filter(t -> !t.isExpired(lifetime));
	}

	/**
	 * Reads the kid header without verifying the signature, so the result is only a lookup value.
	 * A parse failure is logged and gives empty instead of throwing.
	 */
	public static Optional<RememberMeJspTokenHmacKeyId> extractHmacKeyId(final RememberMeJspSecret rawRememberMeJwt) {
		try {
			JsonWebSignatureToken signedJwt = parseSignedJwt(rawRememberMeJwt.getRawJwt());
			return signedJwt.header().keyId()
					.map(KeyId::keyId)
					.map(RememberMeJspTokenHmacKeyId::rememberMeHmacKeyId);
		} catch (final IllegalArgumentException e) {
			LOG.info(format("Failed to extract keyId: %s", e.getMessage()));
		}
		return empty();
	}

	private static JsonWebSignatureToken parseSignedJwt(String rawJwt) throws IllegalArgumentException {
		JsonWebSignatureToken jwsToken = JsonWebSignatureToken.parse(rawJwt)
				.orElseThrow(() -> new IllegalArgumentException(format("Bad or unsigned JWT %s", logSafeQuote(rawJwt))));

		JsonWebSignatureToken.Header header = jwsToken.header();
		// A missing typ maps to true via orElse, so an absent header and any value other than JWT
		// both cause the exception.
		if (header.type().map(type -> !JsonWebSignatureToken.Header.Type.JWT.equals(type)).orElse(true)) {
			throw new IllegalArgumentException(format("No \"typ\" header in JWT: %s", logSafeQuote(rawJwt)));
		}

		return jwsToken;
	}

	private static Optional<RememberMeJspToken> mapToJspToken(JsonWebSignatureToken signedJwt,
															  RememberMeJspTokenHmacKeyId verifiedUserId,
															  Optional<KeyId> keyId) {
		// The key id's string is treated as the expected username. For id "alice", the kid header
		// and the sub claim must both be exactly "alice"; a sub of "bob" gives empty.
		String user = verifiedUserId.getId();
		JwtClaimsSet claims = signedJwt.claimsSet();

		// An absent kid and a blank one both end here, which lets the orElseThrow below assume a
		// value.
		if (keyId.map(KeyId::keyId).map(StringUtils::isBlank).orElse(true)) {
			LOG.debug("RememberMeJspTokenValidator: No keyId in JWT Header, ignoring.");
			return empty();
		}
		if (!user.equals(keyId.orElseThrow().keyId())) {
			LOG.debug(format(
					"RememberMeJspTokenValidator: keyId header in JWT doesn't match expected username %s, ignoring.",
					quote(user)));
			return empty();
		}

		if (claims.subject().map(StringUtils::isBlank).orElse(true)) {
			LOG.debug("RememberMeJspTokenValidator: No subject (sub) in JWT, ignoring.");
			return empty();
		}
		if (!user.equals(claims.subject().orElseThrow())) {
			LOG.debug(format(
					"RememberMeJspTokenValidator: Subject (sub) in JWT doesn't match expected username %s, ignoring.",
					quote(user)));
			return empty();
		}

		// iga and iat are only checked for presence here; their values become the generation and
		// last-used timestamps of the built token.
		if (claims.claimAsInstant(JWT_CLAIM_INITIALLY_GENERATED_AT).isEmpty()) {
			LOG.debug(format("RememberMeJspTokenValidator: No claim %s in JWT, ignoring.", JWT_CLAIM_INITIALLY_GENERATED_AT));
			return empty();
		}

		if (claims.issueTime().isEmpty()) {
			LOG.debug("RememberMeJspTokenValidator: No issue time (iat) in JWT, ignoring.");
			return empty();
		}

		return Optional.of(RememberMeJspToken.builder()
				.iamUserId(userId(verifiedUserId.getId()))
				.generationTimestamp(claims.claimAsInstant(JWT_CLAIM_INITIALLY_GENERATED_AT))
				.lastUsedTimestamp(claims.issueTime())
				.time(new RealTimeProvider())
				.build()
		);
	}

}
