/*
 * Builds a ticket encoder that always carries an encrypter and passes every encode call to a
 * JwtTicketEncoderImpl assembled once in the constructor. Callers get a builder from
 * builder(JwtKeys), which fills in defaults from the keys: an HMAC signer from the HMAC key, a
 * direct AES encrypter from the encryption key, and the real clock. Any setting may be overridden
 * before build() runs the constructor, and the instance holds nothing but its delegate.
 */
package com.taldezo.iam.common.domain.service.jwt;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.jwt.JwtKeys;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDirectAesEncrypterDecrypter;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketEncrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.HmacJwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;

import lombok.Builder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Encodes tickets as JWTs which are signed with an HMAC and then encrypted.
 */
public final class EncryptingJwtTicketEncoderImpl implements EncryptingJwtTicketEncoder {
	private final JwtTicketEncoderImpl encoder;

	/**
	 * An empty builderMethodName stops Lombok from generating a no-argument static builder(), so
	 * builder(JwtKeys) is the entry point; Optional.of makes a null encrypter fail here with a
	 * NullPointerException.
	 */
	@Builder(builderMethodName = "")
	public EncryptingJwtTicketEncoderImpl(Optional<String> usernameTicketKey, Optional<String> issuer,
			List<String> audience, Integer validNotBeforeSkew, List<String> claimsStoredAsArray, JwtSigner signer,
			JwtTicketEncrypter encrypter, TimeProvider timeProvider, boolean useTicketExpiryDate) {
		encoder = JwtTicketEncoderImpl.builder(signer, timeProvider)
				.usernameTicketKey(usernameTicketKey)
				.validNotBeforeSkew(validNotBeforeSkew)
				.issuer(issuer)
				.audience(audience)
				.claimsStoredAsArray(claimsStoredAsArray)
				.encrypter(Optional.of(encrypter))
				.useTicketExpiryDate(useTicketExpiryDate)
				.build();
	}

	/**
	 * Each call creates new signer and encrypter instances from the given keys; a later setter on
	 * the returned builder replaces the matching default, as JwtHmacAndAesGcmEncryptionImpl does
	 * for the clock and the username key.
	 */
	public static EncryptingJwtTicketEncoderImpl.EncryptingJwtTicketEncoderImplBuilder builder(JwtKeys jwtKeys) {
		// Default settings; they can be overwritten on the returned builder.
		return new EncryptingJwtTicketEncoderImplBuilder()
				.usernameTicketKey(Optional.of("username"))
				.signer(HmacJwtSigner.builder()
						.hmacAlgorithm(DefaultSecureJwtConfig.DEFAULT_HMAC_ALGORITHM)
						.base64EncodedHmacKey(jwtKeys.hmacKey())
						.build())
				.encrypter(
						JwtTicketDirectAesEncrypterDecrypter.createDefaultEncryptorDecryptor(jwtKeys.encryptionKey()))
				.timeProvider(new RealTimeProvider())
				.validNotBeforeSkew(5)
				.issuer(Optional.empty())
				.audience(Collections.emptyList())
				.useTicketExpiryDate(true)
				.claimsStoredAsArray(Collections.emptyList());
	}

	@Override
	public String encode(Ticket ticket, String urlEncodingScheme) throws TicketEncodingException {
		return encoder.encode(ticket, urlEncodingScheme);
	}
}
