package com.taldezo.iam.oauth2.domain.model.remoteconsent;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.service.jwt.JwtTicketEncoderImpl;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketEncrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Encodes {@link RemoteConsentRequestToken}.
 */
public class RemoteConsentEncoder {

	private static final ELogger LOG = ELoggerFactory.getLogger(RemoteConsentEncoder.class);
	
	private static final String SCOPE_KEY = "scope";
	private static final String CONSENT_NONCE_KEY = "consent_nonce";
	private static final String CALLBACK_URI_KEY = "callback_uri";
	private static final String CLIENT_ID_KEY = "client_id";
	
	private final JwtSigner signer;
	private final JwtTicketEncrypter encrypter;
	
	private final Consumer<String> auditLogger;
	private final TimeProvider timeProvider;
	
	
	/**
	 * @param signer    The JWT signer to use for signing the generated JWT
	 * @param encrypter The JWT encrypter to use 
	 * @param auditLogger A logger for audit log messages
	 */
	public RemoteConsentEncoder(JwtSigner signer, JwtTicketEncrypter encrypter, Consumer<String> auditLogger) {
		this.signer = signer;
		this.encrypter = encrypter;
		this.auditLogger = auditLogger;
		this.timeProvider = new RealTimeProvider();
	}

	/**
	 * Encodes the given {@link RemoteConsentRequestToken} into a JWT
	 * @param token the token to encode as JWT
	 * @param requestNonce the nonce included in the JWT
	 * @return a non-empty {@link JwtEncoderResult} containing the encoded JWT, or empty result in case of an error 
	 */
	public Optional<JwtEncoderResult> encode(RemoteConsentRequestToken token, RemoteConsentRequestNonce requestNonce) {
		// Built anew on each call. The "username" passed here is also the claim key used below for
		// the user id, so the two must stay the same. Only the scope claim is passed to
		// claimsStoredAsArray.
		TicketEncoder encoder = JwtTicketEncoderImpl.builder("username", signer, timeProvider)
				.claimsStoredAsArray(List.of(SCOPE_KEY))
				.validNotBeforeSkew(5)
				.encrypter(Optional.of(encrypter))
				.build();
		
		// Put all data of the RemoteConsentRequestToken into a Ticket 
		var ticket = Ticket.builder()
				.keyMultiValue("username", token.userId())
				.keyMultiValue(SCOPE_KEY, OAuth2Scope.convertToScopeNamesList(token.scope()))
				.keyMultiValue(CONSENT_NONCE_KEY, requestNonce.nonce())
				.keyMultiValue(CALLBACK_URI_KEY, token.callbackUri().toASCIIString())
				.keyMultiValue(CLIENT_ID_KEY, token.clientId().id())
				.expiryDate(generateExpiryDate(token.validity()))
				.build();
		
		// The audit entry is written only after encoding succeeds. An encoding failure is logged
		// and turned into an empty Optional, so callers never see the exception.
		try {
			String result = encoder.encode(ticket, StandardCharsets.UTF_8.name());
			auditLogger.accept("Created Remote Consent JWT for ticket " + ticket + ". Resulting JWT: " + result);
			return Optional.of(new JwtEncoderResult(result));
		} catch (TicketEncodingException e) {
			LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Error encoding consent token: " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/**
	 * Expiry in epoch milliseconds, now plus validity: at 1,000,000 ms with a validity of 5
	 * minutes the result is 1,300,000. A very large validity can make plus or toEpochMilli throw,
	 * and encode does not catch that.
	 */
	private long generateExpiryDate(Duration validity) {
		return timeProvider.getCurrentInstant().plus(validity).toEpochMilli();
	}
	
	/**
	 * Result of encoding a {@link RemoteConsentRequestToken} to a JWT.
	 */
	@Value
	@Accessors(fluent = true)
	public static class JwtEncoderResult {

		String jwt;

		/**
		 * @param jwt The resulting encoded JWT
		 */
		public JwtEncoderResult(String jwt) {
			this.jwt = jwt;
		}
	}

	/**
	 * Lets a TimeProvider be supplied, for example a fixed clock. The public constructor always
	 * uses RealTimeProvider.
	 */
	@SuppressFBWarnings(justification = "generated code")
	RemoteConsentEncoder(final JwtSigner signer, final JwtTicketEncrypter encrypter, final Consumer<String> auditLogger,
			final TimeProvider timeProvider) {
		this.signer = signer;
		this.encrypter = encrypter;
		this.auditLogger = auditLogger;
		this.timeProvider = timeProvider;
	}

}
