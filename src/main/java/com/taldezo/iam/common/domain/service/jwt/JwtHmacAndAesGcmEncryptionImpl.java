/*
 * Wraps one string in a ticket under the key "value", signs and encrypts it into a JweToken, and
 * reverses that to recover the string. The private constructor derives an encoder and a decoder
 * from the same keys and clock, starting from their key-based builder defaults and then dropping
 * the username key and the subject and issuer requirements. Whether an expiry is written on encode
 * and demanded on decode depends only on whether a lifetime was supplied; the keys-only
 * constructor supplies none and uses the real clock.
 */
package com.taldezo.iam.common.domain.service.jwt;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.jwt.JwtKeys;
import com.taldezo.iam.core.domain.model.jwt.JweToken;
import com.taldezo.iam.core.domain.model.jwt.Plaintext;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public final class JwtHmacAndAesGcmEncryptionImpl implements JwtHmacAndAesGcmEncryption {

	private static final String VALUE_TICKET_KEY = "value";

	private final TimeProvider timeProvider;
	private final EncryptingJwtTicketEncoder encoder;
	private final DecryptingJwtTicketDecoder decoder;
	private final Optional<Duration> jwtLifetime;

	private JwtHmacAndAesGcmEncryptionImpl(JwtKeys keys, TimeProvider timeProvider, Optional<Duration> jwtLifetime) {
		this.timeProvider = timeProvider;
		this.jwtLifetime = jwtLifetime;

		EncryptingJwtTicketEncoderImpl.EncryptingJwtTicketEncoderImplBuilder encoderBuilder = EncryptingJwtTicketEncoderImpl.builder(keys)
				.timeProvider(timeProvider)
				.usernameTicketKey(Optional.empty());

		DecryptingJwtTicketDecoderImpl.DecryptingJwtTicketDecoderImplBuilder decoderBuilder = DecryptingJwtTicketDecoderImpl.builder(keys)
				.timeProvider(timeProvider)
				.isSubjectMandatory(false)
				.issuerIsMandatory(false);

		// Encoder and decoder are switched together, so a configured lifetime is both stamped into
		// tokens and required when reading them.
		if (jwtLifetime.isPresent()) {
			encoderBuilder.useTicketExpiryDate(true);
			decoderBuilder.expirationTimeIsMandatory(true);
		} else {
			encoderBuilder.useTicketExpiryDate(false);
			decoderBuilder.expirationTimeIsMandatory(false);
		}

		encoder = encoderBuilder.build();
		decoder = decoderBuilder.build();
	}

	public JwtHmacAndAesGcmEncryptionImpl(JwtKeys keys) {
		this(keys, new RealTimeProvider(), Optional.empty());
	}

	public JwtHmacAndAesGcmEncryptionImpl(JwtKeys keys, TimeProvider timeProvider, Duration jwtLifetime) {
		this(keys, timeProvider, Optional.of(jwtLifetime));
	}

	@Override
	public JweToken hmacAndEncrypt(Plaintext plaintext) throws TicketEncodingException {
		Ticket ticket = Ticket.builder()
				.keyMultiValue(VALUE_TICKET_KEY, plaintext.getValue())
				.build();
		// Expiry is now plus lifetime, e.g. a clock at 12:00:00 with a 15-minute lifetime gives
		// 12:15:00; with no lifetime setExpiryDate is never called.
		Optional<Instant> expiry = jwtLifetime.map(lifetime -> timeProvider.getCurrentInstant().plus(lifetime));
		expiry.ifPresent(ticket::setExpiryDate);
		return new JweToken(encoder.encode(ticket, StandardCharsets.UTF_8.name()));
	}

	@Override
	public Plaintext decryptAndCheckHmac(JweToken jweToken) throws TicketEncodingException {
		Ticket ticket = decoder.decode(jweToken.getValue(), StandardCharsets.UTF_8.name());
		// The cast relies on the first value under "value" being a String, as hmacAndEncrypt
		// writes it; a missing key becomes a TicketEncodingException.
		return new Plaintext((String) ticket.getFirstValueForName(VALUE_TICKET_KEY)
				.orElseThrow(() -> new TicketEncodingException(
						"The decoded ticket does not contain a key with name \"" + VALUE_TICKET_KEY + "\"")));
	}
}
