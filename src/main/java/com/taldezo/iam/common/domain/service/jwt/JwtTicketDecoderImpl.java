package com.taldezo.iam.common.domain.service.jwt;

import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.claims.ClaimsValidator;
import com.taldezo.iam.common.domain.model.claims.ClaimsValidationResultImpl;
import com.taldezo.iam.common.domain.model.jwt.encryption.JweToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDecrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierException;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * A jwt ticket decoder that turns jwt tokens into EasyLogin tickets, see the builder method.
 *
 * <p>When decoding, it uses the JwtSignatureVerifier service to verify the JWT's signature first, then performs
 * verifications for registered claims (expiry date, not before, issued at, issuer, audience, JWT ID, subject).
 *
 * <p>The subject ("sub") claim is only required to be present if it is configured as mandatory.
 */
@RequiredArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class JwtTicketDecoderImpl implements TicketDecoder { // NOSONAR
	private static final ELogger LOG = ELoggerFactory.getLogger(JwtTicketDecoderImpl.class);
	private static final String BEARER_PREFIX = "Bearer ";

	/**
	 * When empty, the subject is verified but not written to the ticket.
	 */
	private final Optional<String> usernameTicketKey;
	private final JwtSignatureVerifier signatureVerifier;

	/**
	 * the time provider.
	 */
	private final TimeProvider timeProvider;

	// Which claims are mandatory can be configured using the builder.
	/**
	 * will the token expire? (true by default).
	 */
	private boolean expirationTimeIsMandatory;

	/**
	 * has NotBefore time already passed (true by default).
	 */
	private boolean notBeforeIsMandatory;
	/**
	 * was issuedAt time set (true by default).
	 */
	private boolean issuedAtIsMandatory;
	/**
	 * Issuer claim in JWT is mandatory (true by default).
	 */
	private boolean issuerIsMandatory;
	/**
	 * Audience field is mandatory (false by default).
	 */
	private boolean audienceIsMandatory;
	/**
	 * JWT Id field is mandatory (false by default).
	 */
	private boolean jwtIdIsMandatory;
	/**
	 * Subject field is mandatory (false by default)
	 */
	private boolean isSubjectMandatory;
	/**
	 * valid not before skew time. Defaults to 0.
	 */
	private int validNotBeforeSkew;
	/**
	 * notBefore time is to be mapped to this key. Defaults to empty Optional.
	 */
	private Optional<String> notBeforeTicketKey;
	/**
	 * issuedAt time is to be mapped to this key. Defaults to empty Optional.
	 */
	private Optional<String> issuedAtTicketKey;
	/**
	 * allowed issuers are defined in this list. Empty by default, meaning any issuer is accepted.
	 */
	private List<String> allowedIssuers;
	/**
	 * issuer claim is to be mapped to this key. Empty optional by default.
	 */
	private Optional<String> issuerTicketKey;
	/**
	 * allowed audiences are defined in this list. Empty by default.
	 */
	private List<String> allowedAudiences;
	/**
	 * audience claim is to be mapped to this key. Empty optional by default.
	 */
	private Optional<String> audienceTicketKey;
	/**
	 * JWT ID claim is to be mapped to this key. Empty optional by default.
	 */
	private Optional<String> jwtIdTicketKey;
	/**
	 * decrypter to use
	 */
	private Optional<JwtTicketDecrypter> decrypter;
	/**
	 * additional claim handler called to validate jwt
	 */
	private List<ClaimsValidator> additionalClaimValidators;
	/**
	 * list of claims that should be stored as Json in the generated ticket. by default no custom claims will be stored as JSON.
	 */
	private List<String> claimsStoredAsJson;

	/**
	 * A builder that turns JWT claims to EasyLogin ticket entries. The subject always has to be present.
	 *
	 * @param usernameTicketKeyVal the key that is used when inserting the JWT's subject into the user ticket, i.e. which
	 *                             key in the resulting ticket maps to the username
	 * @param signatureVerifierVal the service to verify the JWT signature
	 * @param timeProviderVal service that provides the current time, used for verifying certain claims, and for
	 *                        serialization if needed.
	 */
	public static JwtTicketDecoderImplBuilder builder(@NonNull String usernameTicketKeyVal, @NonNull JwtSignatureVerifier signatureVerifierVal, @NonNull TimeProvider timeProviderVal) {
		// Same defaults as the two-argument builder, but the subject becomes mandatory and is
		// stored under the given key.
		return builder(signatureVerifierVal, timeProviderVal).expirationTimeIsMandatory(true).usernameTicketKey(Optional.of(usernameTicketKeyVal)).isSubjectMandatory(true);
	}

	/**
	 * A builder that turns JWT claims to EasyLogin ticket entries. The subject is not mandatory, and the key in
	 * the resulting ticket has to be configured.
	 *
	 * @param signatureVerifierVal the service to verify the JWT signature
	 * @param timeProviderVal service that provides the current time, used for verifying certain claims, and for
	 *                        serialization if needed.
	 */
	public static JwtTicketDecoderImplBuilder builder(@NonNull JwtSignatureVerifier signatureVerifierVal, @NonNull TimeProvider timeProviderVal) {
		// Starts from an instance built with only the three required fields, so
		// audienceIsMandatory and jwtIdIsMandatory stay false and validNotBeforeSkew stays 0
		// unless set on the returned builder.
		return new JwtTicketDecoderImpl(Optional.empty(), signatureVerifierVal, timeProviderVal).toBuilder()
				.notBeforeIsMandatory(true)
				.expirationTimeIsMandatory(true)
				.issuedAtIsMandatory(true)
				.issuerIsMandatory(true)
				.isSubjectMandatory(false)
				.notBeforeTicketKey(Optional.empty())
				.issuedAtTicketKey(Optional.empty())
				.allowedIssuers(Collections.emptyList())
				.issuerTicketKey(Optional.empty())
				.allowedAudiences(Collections.emptyList())
				.audienceTicketKey(Optional.empty())
				.jwtIdTicketKey(Optional.empty())
				.decrypter(Optional.empty())
				.claimsStoredAsJson(Collections.emptyList())
				.additionalClaimValidators(Collections.emptyList());
	}

	/**
	 * Only configured keys are returned, so unconfigured ones never cause a custom claim to be
	 * rejected.
	 */
	private List<String> ticketKeys() {
		return Stream.of(usernameTicketKey.orElse(""), notBeforeTicketKey.orElse(""), issuedAtTicketKey.orElse(""),
				issuerTicketKey.orElse(""), audienceTicketKey.orElse(""), jwtIdTicketKey.orElse(""))
				.filter(key -> !key.isEmpty())
				.collect(Collectors.toList());
	}

	private boolean isRegisteredClaim(String claim) {
		return JWTClaimsSet.getRegisteredNames().contains(claim);
	}

	@Override
	public Ticket decode(final String ticketString, final String urlEncodingScheme) throws TicketEncodingException {
		Objects.requireNonNull(ticketString, "ticketString must not be null");
		LOG.debug("Starting to decode the JWT ticket.");
		// Order matters: the token is parsed or decrypted, then its signature is verified before
		// any claim is read, and every check runs before the ticket is built, so a failing token
		// never yields a partial ticket.
		final var jwt = removeBearerPrefixIfPresent(ticketString);
		final var jwsToken = decryptIfDecryptionEnabled(jwt)
				.orElseThrow(() -> new TicketEncodingException("Invalid JWT"));
		final var claimsSet = verifySignature(jwsToken);
		verifyRegisteredClaims(claimsSet);
		// Runs before addCustomClaims so that a custom claim named like a configured ticket key
		// (e.g. "username" when the subject goes to "username") fails the decode instead of adding
		// a second value under that key.
		ensureCustomClaimsNotReserved(claimsSet);
		verifyAdditionalClaims(claimsSet);
		final var ticket = ticketWithRegisteredClaims(claimsSet);
		addCustomClaims(ticket, claimsSet);
		return ticket;
	}

	private String removeBearerPrefixIfPresent(final String jwt) {
		// Case-insensitive and removed once only: "bearer abc" becomes "abc".
		if (Strings.CI.startsWith(jwt, BEARER_PREFIX)) {
			LOG.debug("Removing 'Bearer ' prefix");
		}
		return Strings.CI.removeStart(jwt, BEARER_PREFIX);
	}

	private Optional<JsonWebSignatureToken> decryptIfDecryptionEnabled(final String jwt) throws TicketEncodingException {
		// With a decrypter configured, every token is decrypted as a JWE; a plain signed token is
		// not parsed as a fallback.
		return decrypter.isPresent()
				? Optional.of(decrypter.get().decrypt(JweToken.of(jwt)))
				: JsonWebSignatureToken.parse(jwt);
	}

	private JWTClaimsSet verifySignature(final JsonWebSignatureToken jwsToken) throws TicketEncodingException {
		try {
			if (!signatureVerifier.isSignatureValid(jwsToken)) {
				throw new TicketEncodingException("The signature cannot be verified!");
			}
			LOG.debug("Successfully verified the JWT signature.");
			// Claims are parsed only once the signature has been verified.
			return claimsSet(parseSignedJwt(jwsToken));
		} catch (final JwtSignatureVerifierException e) {
			// Verifier failures are wrapped so callers only ever see TicketEncodingException.
			throw new TicketEncodingException("The signature cannot be verified!", e);
		}
	}

	private SignedJWT parseSignedJwt(final JsonWebSignatureToken jwsToken) throws TicketEncodingException {
		try {
			return SignedJWT.parse(jwsToken.tokenString());
		} catch (final ParseException e) {
			// After decryption the inner token must still be a signed JWT, otherwise decoding
			// fails here.
			throw new TicketEncodingException("Unable to parse the decoded JWT as a signed JWT. " +
					"A reason could be that the JWT is encrypted or not signed at all. Message: " + e.getMessage(), e);
		}
	}

	private JWTClaimsSet claimsSet(final SignedJWT signedJwt) throws TicketEncodingException {
		try {
			return signedJwt.getJWTClaimsSet();
		} catch (final ParseException e) {
			throw new TicketEncodingException("Unable to parse the JWT claims set: " + e.getMessage(), e);
		}
	}

	private void verifyRegisteredClaims(final JWTClaimsSet claimsSet) throws TicketEncodingException {
		verifyExpiration(expiration(claimsSet));
		verifySubject(subject(claimsSet));
		verifyNotBeforeIfConfigured(notBefore(claimsSet));
		verifyIssuedAtIfConfigured(issuedAt(claimsSet));
		verifyIssuerIfConfigured(issuer(claimsSet));
		verifyAudienceIfConfigured(audience(claimsSet));
		verifyJwtIdIfConfigured(jwtId(claimsSet));
	}

	private void ensureCustomClaimsNotReserved(final JWTClaimsSet claimsSet) throws TicketEncodingException {
		// Registered claims are excluded because they reach the ticket only under the configured
		// keys, never under their own names.
		final var collidingCustomClaims = claimsSet.getClaims().keySet().stream()
				.filter(claim -> !isRegisteredClaim(claim))
				.filter(ticketKeys()::contains)
				.toList();

		if (!collidingCustomClaims.isEmpty()) {
			throw new TicketEncodingException("The JWT contains custom claim(s) that are reserved for a ticket key of a registered claim: " + collidingCustomClaims);
		}
	}

	private void verifyAdditionalClaims(final JWTClaimsSet claimsSet) throws TicketEncodingException {
		// Every validator runs on the full claim map, registered claims included, and all failures
		// are reported together in one message.
		final var invalidClaims = additionalClaimValidators.stream()
				.map(validator -> validator.validate(claimsSet.getClaims()))
				.filter(res -> !res.isValid())
				.collect(Collectors.toList());

		if (!invalidClaims.isEmpty()) {
			throw new TicketEncodingException("The JWT contains custom claim(s) that do not pass the custom validation: " + ClaimsValidationResultImpl.invalidClaimsAsString(invalidClaims));
		}
	}

	private Ticket ticketWithRegisteredClaims(final JWTClaimsSet claimsSet) {
		final var ticketBuilder = Ticket.builder();
		// Stored as epoch milliseconds.
		expiration(claimsSet).map(Date::getTime).ifPresent(ticketBuilder::expiryDate);
		// A subject is dropped from the ticket when no username key is configured, even if it was
		// verified.
		subject(claimsSet).flatMap(this::subjectTicketEntryIfConfigured).ifPresent(ticketBuilder::keyMultiValue);
		notBefore(claimsSet).flatMap(this::notBeforeTicketEntryIfConfigured).ifPresent(ticketBuilder::keyMultiValue);
		issuedAt(claimsSet).flatMap(this::issuedAtTicketEntryIfConfigured).ifPresent(ticketBuilder::keyMultiValue);
		issuer(claimsSet).flatMap(this::issuerTicketEntryIfConfigured).ifPresent(ticketBuilder::keyMultiValue);
		audience(claimsSet).flatMap(this::audienceTicketEntryIfConfigured).ifPresent(ticketBuilder::keyMultiValue);
		jwtId(claimsSet).flatMap(this::jwtIdTicketEntryIfConfigured).ifPresent(ticketBuilder::keyMultiValue);
		return ticketBuilder.build();
	}

	private Optional<Date> expiration(final JWTClaimsSet claimsSet) {
		return Optional.ofNullable(claimsSet.getExpirationTime());
	}

	private void verifyExpiration(final Optional<Date> expiration) throws TicketEncodingException {
		if (expirationTimeIsMandatory) {
			TicketEncodingException.checkPresent(expiration, "The ticket does not include an expiration date (exp claim), but the claim is mandatory.");
		}
		// after() is strict, so a token whose exp equals the current time is still accepted. A
		// present exp is checked even when it is not mandatory.
		if (expiration.isPresent() && timeProvider.getCurrentTime().after(expiration.get())) {
			throw new TicketEncodingException("The jwt has expired: the exp (expiration) claim " +
					"indicates a time before the current system time. The exp value " +
					"is: " + expiration.get());
		}
	}

	private Optional<String> subject(final JWTClaimsSet claimsSet) {
		return Optional.ofNullable(claimsSet.getSubject());
	}

	private void verifySubject(final Optional<String> subject) throws TicketEncodingException {
		if (isSubjectMandatory) {
			TicketEncodingException.checkPresent(subject, "The ticket does not include a subject (sub claim), but a subject is mandatory.");
		}
	}

	private Optional<KeyMultiValue> subjectTicketEntryIfConfigured(final String subject) {
		if (usernameTicketKey.isPresent()) {
			LOG.debug("Using the ticket key " + usernameTicketKey.get() + " to store the JWT subject " + subject);
			return Optional.of(new KeyMultiValue(usernameTicketKey.get(), subject));
		}
		return Optional.empty();
	}

	private Optional<Date> notBefore(final JWTClaimsSet claimsSet) {
		return Optional.ofNullable(claimsSet.getNotBeforeTime());
	}

	private void verifyNotBeforeIfConfigured(final Optional<Date> notBefore) throws TicketEncodingException {
		if (notBefore.isPresent()) {
			// The skew is in seconds and added to now: with nbf at 10:00:30, now at 10:00:00 and a
			// skew of 60, the token is accepted.
			if (nowPlusNotBeforeSkew().before(notBefore.get())) {
				throw new TicketEncodingException("The jwt is not yet valid: the nbf (not before) claim " +
						"indicates a time after the current system time. The nbf value " +
						"is: " + notBefore.get());
			} else {
				LOG.debug("The jwt nbf claim was verified: the nbf (not before) claim " +
						"indicates a time before the current system time.");
			}
		} else {
			if (notBeforeIsMandatory) {
				throw new TicketEncodingException("The not before claim is configured as mandatory, but is not present in the JWT.");
			} else {
				LOG.debug("The nbf (not before) claim is not present and not configured as mandatory. " +
						"Therefore it is not validated.");
			}
		}
	}

	private Optional<KeyMultiValue> notBeforeTicketEntryIfConfigured(final Date notBefore) {
		return notBeforeTicketKey.map(nbfKey -> new KeyMultiValue(nbfKey, Dates.toString(notBefore)));
	}

	private Optional<Date> issuedAt(final JWTClaimsSet claimsSet) {
		return Optional.ofNullable(claimsSet.getIssueTime());
	}

	/**
	 * Only presence is checked; iat is not compared with the current time.
	 */
	private void verifyIssuedAtIfConfigured(final Optional<Date> issuedAt) throws TicketEncodingException {
		if (issuedAt.isEmpty() && issuedAtIsMandatory) {
			throw new TicketEncodingException("The issued at claim is configured as mandatory, but is not present in the JWT.");
		}
	}

	private Optional<KeyMultiValue> issuedAtTicketEntryIfConfigured(final Date issuedAt) {
		return issuedAtTicketKey.map(iatKey -> new KeyMultiValue(iatKey, Dates.toString(issuedAt)));
	}

	private Optional<String> issuer(final JWTClaimsSet claimsSet) {
		return Optional.ofNullable(claimsSet.getIssuer());
	}

	private void verifyIssuerIfConfigured(final Optional<String> issuer)
			throws TicketEncodingException {
		if (issuer.isPresent()) {
			if (!allowedIssuers.isEmpty()) {
				// Exact, case-sensitive match against the list; an empty list accepts any issuer.
				TicketEncodingException.checkPresent(issuer.filter(iss -> allowedIssuers.stream().anyMatch(iss::equals)), "The iss (issuer) claim \"" + issuer.get() + "\" does not match any of the allowed issuers.");
				LOG.debug("The jwt iss claim was verified: it is contained in the configured list of allowed issuers.");
			}
		} else {
			if (issuerIsMandatory) {
				throw new TicketEncodingException("The issuer claim is configured as mandatory, but is not present in the JWT.");
			}
			LOG.debug("The iss (issuer) claim is not present and not configured as mandatory. Therefore it is not validated.");
		}
	}

	private Optional<KeyMultiValue> issuerTicketEntryIfConfigured(final String issuer) {
		return issuerTicketKey.map(issKey -> new KeyMultiValue(issKey, issuer));
	}

	private Optional<List<String>> audience(JWTClaimsSet claimsSet) {
		// An empty audience list is treated like an absent claim.
		return Optional.of(claimsSet.getAudience()).filter(audList -> !audList.isEmpty());
	}

	private void verifyAudienceIfConfigured(final Optional<List<String>> audience)
			throws TicketEncodingException {
		if (audience.isPresent() && !audience.get().isEmpty()) {
			if (!allowedAudiences.isEmpty()) {
				// One shared entry is enough: aud ["a","b"] with allowed ["b","c"] passes.
				if (CollectionUtils.intersection(audience.get(), allowedAudiences).isEmpty()) {
					throw new TicketEncodingException("The aud (audience) claim  \"" + audience.get()
							+ "\" does not contain an item from the configured list of allowed audiences " + allowedAudiences);
				}
				LOG.debug("The jwt aud claim was verified: " +
						"at least one item on the configured list of allowed audiences " +
						"is contained in the audience list of the claim.");
			}
		} else {
			if (audienceIsMandatory) {
				throw new TicketEncodingException("The audience claim is configured as mandatory, but is not present in the JWT.");
			} else {
				LOG.debug("The aud (audience) claim is not present and not configured as mandatory. " +
						"Therefore it is not validated.");
			}
		}
	}

	private Optional<KeyMultiValue> audienceTicketEntryIfConfigured(final List<String> audience) {
		if (!audience.isEmpty()) {
			return audienceTicketKey.map(audKey -> new KeyMultiValue(audKey, audience));
		}
		return Optional.empty();
	}

	private Optional<String> jwtId(final JWTClaimsSet claimsSet) {
		return Optional.ofNullable(claimsSet.getJWTID());
	}

	private void verifyJwtIdIfConfigured(Optional<String> jwtId) throws TicketEncodingException {
		// Only presence is checked; the value itself is not validated.
		if (jwtId.isEmpty() && jwtIdIsMandatory)
			throw new TicketEncodingException("The JWT ID claim is configured as mandatory, but is not present in the JWT.");
	}

	private Optional<KeyMultiValue> jwtIdTicketEntryIfConfigured(final String jwtId) {
		return jwtIdTicketKey.map(jtiKey -> new KeyMultiValue(jtiKey, jwtId));
	}

	private void addCustomClaims(final Ticket ticket, final JWTClaimsSet claimsSet) throws TicketEncodingException {
		for (final var entry : claimsSet.getClaims().entrySet()) {
			// Registered claims are skipped here; they were already mapped in
			// ticketWithRegisteredClaims.
			if (!isRegisteredClaim(entry.getKey())) {
				addCustomClaim(ticket, entry);
			}
		}
	}

	private void addCustomClaim(Ticket ticket, Map.Entry<String, Object> entry) throws TicketEncodingException {
		LOG.debug(String.format("Adding custom claim with the following key to the ticket: '%s'.", entry.getKey()));
		if (isCustomJsonClaim(entry.getKey())) {
			addJsonClaim(ticket, entry);
		} else {
			addNonJsonClaim(ticket, entry);
		}
	}

	private boolean isCustomJsonClaim(String key) {
		return claimsStoredAsJson.contains(key);
	}

	private void addNonJsonClaim(Ticket ticket, Map.Entry<String, Object> entry) {
		// A list becomes a multi-value entry with nulls dropped and each element turned into text:
		// [1, null, "x"] gives ["1", "x"].
		if (entry.getValue() instanceof List<?> values) {
			final var stringValues = values.stream()
					.filter(Objects::nonNull)
					.map(Object::toString)
					.collect(Collectors.toList());
			ticket.addKeyMultiValue(new KeyMultiValue(entry.getKey(), stringValues));
		} else {
			// Strings are stored as is; any other value is stored as its JSON text, and a null
			// value as "null".
			ticket.addKeyMultiValue(new KeyMultiValue(entry.getKey(), valueToString(entry)));
		}
	}

	private void addJsonClaim(Ticket ticket, Map.Entry<String, Object> entry) throws TicketEncodingException {
		final var value = valueToString(entry);
		// An empty string claim configured as JSON adds no entry at all.
		if (StringUtils.isEmpty(value)) {
			LOG.debug(String.format("Not adding empty value for the key '%s' to the ticket", entry.getKey()));
			return;
		}

		final Optional<String> json;
		// A null value arrives here as the text "null" and is kept without parsing.
		if ("null".equals(value)) {
			json = Optional.of("null");
		} else {
			// A string claim must itself hold JSON text: "{\"a\": 1}" is stored normalized, while
			// "abc" makes the whole decode fail. Non-string values were serialized in
			// valueToString and are parsed again here.
			json = JsonCoding.tryFromJsonToObject(value)
					.flatMap(JsonCoding::tryToJson); // re-serialize to normalize the JSON representation
			if (json.isEmpty()) {
				// The value goes only to the debug log; the exception message names just the claim
				// key.
				LOG.debug(String.format("Invalid JSON for claim '%s' with value '%s'.", entry.getKey(), LogUtil.logSafeString(entry.getValue())));
				throw new TicketEncodingException(String.format("Invalid JSON for claim '%s'.", entry.getKey()));
			}
		}

		ticket.addKeyMultiValue(new KeyMultiValue(entry.getKey(), json.get()));
	}

	private String valueToString(Map.Entry<String, Object> entry) {
		final var value = entry.getValue();
		if (value instanceof String) {
			return (String) value;
		}
		LOG.debug("An unexpected object type occurred in the JWT ticket. " +
				"Class: " + (value != null ? value.getClass().getCanonicalName() : "null") +
				", Key: " + entry.getKey() +
				", Value: " + (value != null ? value : "null"));
		// Keeps the literal "null" so that addJsonClaim can recognize it.
		return value != null ? JsonCoding.toJson(value) : "null";
	}

	private Date nowPlusNotBeforeSkew() {
		return Date.from(timeProvider.getCurrentInstant().plusSeconds(this.validNotBeforeSkew));
	}
}
