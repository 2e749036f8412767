/*
 * Issues random challenges for device tokens and verifies the signed JWTs that answer them.
 * createChallenge pairs a token id with a random string, and isDeviceTokenJwtCorrect later takes
 * that challenge with the client's JWT. It parses the JWT, checks its algorithm against the
 * allowed set, and checks that its "challenge" claim equals the sent one and has not expired. It
 * then loads the user's device token by the challenge's token id and checks that it is enabled,
 * unexpired and verifies the signature. On success it updates the token's persisted data and
 * writes a signing-log entry. The remaining public methods pass queries straight to the
 * repository, and each dependency is resolved through its Provider at call time.
 */
package com.taldezo.iam.flow.shared.domain.service.devicetoken;

import com.taldezo.iam.common.domain.model.jwk.ECJsonWebKey;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmEc;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.CheckDeviceTokenJwtRequest;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceToken;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenChallenge;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenInfo;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenRepository;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;

import org.apache.commons.codec.binary.Base64;

@Builder
public class DeviceTokenAuthenticationService {

	private static final ELogger LOG = ELoggerFactory.getLogger(DeviceTokenAuthenticationService.class);

	/**
	 * 64 random bytes give 86 characters in unpadded base64url: 63 bytes make 84 characters and
	 * the last byte adds 2.
	 */
	private static final int CHALLENGE_LENGTH_IN_BYTES = 64;

	private final Provider<DeviceTokenRepository> deviceTokenRepository;

	private final Provider<Set<JwsAlgorithmEc>> allowedSignatureAlgorithms;

	private final Provider<SigningLogger> signingLogger;

	private static final String JWT_CHALLENGE_CLAIM_NAME = "challenge";

	@Inject
	public DeviceTokenAuthenticationService(
			Provider<DeviceTokenRepository> deviceTokenRepository,
			Provider<Set<JwsAlgorithmEc>> allowedSignatureAlgorithms,
			Provider<SigningLogger> signingLogger) {

		this.deviceTokenRepository = deviceTokenRepository;
		this.allowedSignatureAlgorithms = allowedSignatureAlgorithms;
		this.signingLogger = signingLogger;
	}

	/**
	 * Checks whether the given request contains a JWT that answers the given challenge and is signed by an enabled,
	 * unexpired device token of the user.
	 */
	public boolean isDeviceTokenJwtCorrect(CheckDeviceTokenJwtRequest request, DeviceTokenChallenge sentChallenge) {
		String username = request.getUsername();
		// Null username, JWT or challenge is a caller error and throws NullPointerException rather
		// than returning false.
		Preconditions.checkNotNull(username);
		Preconditions.checkNotNull(request.getJwt());
		Preconditions.checkNotNull(sentChallenge);

		Optional<JsonWebSignatureToken> jwsToken = JsonWebSignatureToken.parse(request.getJwt());
		if (jwsToken.isEmpty()) {
			LOG.info(String.format("Device token JWT verification failed for user \"%s\": Invalid JWT (parse error)." , username));
			return false;
		}

		// The algorithm and challenge checks run before any repository access, so malformed or
		// stale answers never trigger a lookup.
		if (!isJwtSignatureAlgorithmAllowedAndChallengeValid(jwsToken.get(), sentChallenge)) {
			LOG.info(String.format("Device token JWT verification failed for user \"%s\": Invalid or expired JWT." , username));
			return false;
		}

		// The token id comes from the issued challenge, not the request, so the JWT must be signed
		// by the key of the device the challenge was issued for.
		Optional<DeviceToken> deviceToken = deviceTokenRepository.get()
				.getDeviceToken(username, sentChallenge.getDeviceTokenId());

		if (!isDeviceTokenValidAndSignatureCorrect(deviceToken, jwsToken.get(), username)) {
			LOG.info(String.format("Device token JWT verification failed for user \"%s\": Invalid JWT signature or device token invalid." , username));
			return false;
		}

		// orElseThrow cannot fail here, because the validity check above returns false for an
		// empty token.
		deviceTokenRepository.get().updateDeviceTokenPersistedData(deviceToken.orElseThrow());
		// Logged only after the persisted data update has returned.
		signingLogger.get().log(
				"Successfully verified device token JWT signature for user \"%s\" and device ID \"%s\" (using challenge \"%s\").",
				username,
				deviceToken.get().getId(),
				sentChallenge.getChallenge());

		return true;
	}

	public DeviceTokenChallenge createChallenge(String deviceTokenId) {
		SeededSecureRandom random = SeededSecureRandom.getInstance();
		byte[] values = new byte[CHALLENGE_LENGTH_IN_BYTES];
		random.nextBytes(values);
		// The token id is stored with the challenge so verification knows which device key to
		// check.
		return new DeviceTokenChallenge(deviceTokenId, Base64.encodeBase64URLSafeString(values));
	}

	public boolean hasEnabledAndValidDeviceToken(String username, String deviceTokenId) {
		// The current instant is passed as the reference time for the repository's expiry check.
		return deviceTokenRepository.get().hasEnabledAndValidDeviceToken(username, deviceTokenId, Instant.now());
	}

	public Optional<String> findUserWithDeviceToken(String deviceTokenId) {
		return deviceTokenRepository.get().findUserWithDeviceToken(deviceTokenId);
	}

	public boolean hasEnabledAndValidDeviceTokens(String username) {
		// Builds the full info list just to test it for emptiness.
		return !getEnabledAndValidDeviceTokens(username).isEmpty();
	}

	public List<DeviceTokenInfo> getEnabledAndValidDeviceTokens(String username) {
		return deviceTokenRepository.get().getEnabledAndValidDeviceTokens(username).stream()
				.map(DeviceTokenInfo::deviceTokenInfo)
				.toList();
	}

	private boolean isAllowedSignatureAlgorithm(String jwtAlgorithm) {
		// Matching ignores case, so a header value that differs only in letter case from an
		// allowed enum constant's name is accepted.
		return allowedSignatureAlgorithms.get().stream()
				.map(Enum::name)
				.anyMatch(allowedAlgorithm -> allowedAlgorithm.equalsIgnoreCase(jwtAlgorithm));
	}

	private static boolean isJwtSignatureCorrect(DeviceToken deviceToken, JsonWebSignatureToken jwsToken) {
		ECJsonWebKey jwk = deviceToken.getJwk();
		// A key that yields no verifier counts as a failed signature, not an error.
		return jwk.verifier()
				.map((JwsVerifier v) -> v.verify(jwsToken))
				.orElse(false);
	}

	private static Optional<String> getSignedChallengeFromJwt(JsonWebSignatureToken jwsToken) {
		// The claim is compared through its toString form, so a non-string claim can only match if
		// its text equals the challenge.
		return jwsToken.claimsSet().claim(JWT_CHALLENGE_CLAIM_NAME).map(Object::toString);
	}

	private boolean isJwtSignatureAlgorithmAllowedAndChallengeValid(JsonWebSignatureToken jwsToken, DeviceTokenChallenge sentChallenge) {
		String jwtAlgorithm = jwsToken.header().algorithmName();
		if (!isAllowedSignatureAlgorithm(jwtAlgorithm)) {
			LOG.info("Device token JWT verification failed: Invalid JWT signature algorithm \""
					+ jwtAlgorithm + "\". Allowed algorithms are " + allowedSignatureAlgorithms.get().stream().map(Enum::name).collect(Collectors.joining(", ", "\"", "\"")) + ".");
			return false;
		}

		Optional<String> signedChallengeFromJwt = getSignedChallengeFromJwt(jwsToken);
		if (signedChallengeFromJwt.isEmpty()) {
			LOG.info("Device token JWT verification failed: Cannot extract challenge from JWT.");
			return false;
		}

		// An exact, case-sensitive string comparison against the challenge that was issued.
		if (!sentChallenge.getChallenge().equals(signedChallengeFromJwt.get())) {
			LOG.info("Device token JWT verification failed: Answered wrong challenge.");
			return false;
		}

		// Expiry is checked only after the challenge matches, so a wrong answer is reported as
		// wrong even when the challenge is also stale.
		if (sentChallenge.hasExpired()) {
			LOG.info("Challenge has expired (the client took too long to answer).");
			return false;
		}

		return true;
	}

	private static boolean isDeviceTokenValidAndSignatureCorrect(
			Optional<DeviceToken> deviceToken,
			JsonWebSignatureToken jwsToken,
			String username) {
		// Checks run from cheapest to costliest, with signature verification last and only for an
		// enabled, unexpired token.
		if (deviceToken.isEmpty()) {
			LOG.info("Could not load device token data from persistence layer for user \"" + username + "\".");
			return false;
		}
		if (!deviceToken.get().isEnabled()) {
			LOG.info("Device token JWT verification failed: Device token is disabled.");
			return false;
		}
		if (deviceToken.get().hasExpired()) {
			LOG.info("Device token JWT verification failed: Device token expired.");
			return false;
		}
		if (!isJwtSignatureCorrect(deviceToken.get(), jwsToken)) {
			LOG.info("Device token JWT verification failed: Signature invalid.");
			return false;
		}

		return true;
	}

}
