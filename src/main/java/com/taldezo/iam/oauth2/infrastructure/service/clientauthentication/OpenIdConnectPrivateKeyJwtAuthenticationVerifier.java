/*
 * Checks an OAuth 2 client authentication made with a signed JWT client assertion
 * (private_key_jwt). verify checks the assertion type, parses the JWT and checks that any
 * client_id sent with the request matches the payload's client id. It then loads that client to
 * verify the signature, and only then checks the claims. Every rejection is logged and becomes an
 * empty Optional instead of an exception. The shared jtiRepository records each accepted jti with
 * its expiry, so an assertion is accepted once, and only after its signature has passed.
 */
package com.taldezo.iam.oauth2.infrastructure.service.clientauthentication;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationVerifier;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AcceptedClientAssertion;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AcceptedClientAssertionId;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AcceptedClientAssertionRepository;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OpenIdConnectPrivateKeyJwtAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2EndpointUriComposer;
import com.nimbusds.jose.JOSEException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.text.ParseException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.Strings;

public class OpenIdConnectPrivateKeyJwtAuthenticationVerifier
		implements OAuth2ClientAuthenticationVerifier<OpenIdConnectPrivateKeyJwtAuthenticationPayload> {

	private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectPrivateKeyJwtAuthenticationVerifier.class);
	/**
	 * The only assertion type accepted; any other value ends verification before the JWT is
	 * parsed.
	 */
	private static final String PRIVATE_KEY_JWT_ASSERTION_TYPE =
			"urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

	private final OAuth2ClientLoader clientLoader;
	private final TimeProvider timeProvider;
	private final OAuth2EndpointUriComposer uriComposer;
	/**
	 * Holds the IDs of assertions already accepted: isNew reads it and persistJti writes it.
	 */
	private final OAuth2AcceptedClientAssertionRepository jtiRepository;

	@Override
	public Optional<OAuth2ClientAuthentication> verify(final OpenIdConnectPrivateKeyJwtAuthenticationPayload authenticationPayload) {
		try {
			// Calling equals on the constant means a null assertion type just fails the check
			// instead of throwing.
			if (!PRIVATE_KEY_JWT_ASSERTION_TYPE.equals(authenticationPayload.assertionType())) {
				LOG.debug("Cannot accept client assertion type: " + LogUtil.logSafeQuote(authenticationPayload.assertionType()));
				return Optional.empty();
			}

			// A malformed assertion raises ParseException, here or when its claims are read, and
			// ends in the empty result below.
			final JsonWebSignatureToken jwt = new JsonWebSignatureToken(authenticationPayload.assertion());

			// this field should always be present
			final OAuth2AuthClientId clientId = authenticationPayload.clientId().orElseThrow();

			// If a client_id is provided along with private_key_jwt, it must be the identifier
			// of the client that signed the JWT.
			if (authenticationPayload.clientIdFromRequest().isPresent()
				&& !Objects.equals(clientId.id(), authenticationPayload.clientIdFromRequest().get())) {
				// For example, payload client id "a" with request client_id "b" is rejected, while
				// a request without client_id skips this check.
				throw new VerificationException("The subject (iss/sub) claim does not match the client_id parameter.");
			}

			// Must come before verifyClaims, because verifyClaims stores the jti; a forged token
			// would otherwise use up a jti.
			verifySignature(jwt, clientId);

			verifyClaims(jwt.claimsSet());

			// Reached only when the signature and every claim check passed.
			return Optional.of(OAuth2ClientAuthentication.clientAuthentication(authenticationPayload));
		}
		catch (ParseException e) {
			LOG.info("Could not parse provided JWT. Reason: " + e.getMessage());
		}
		catch (VerificationException e) {
			LOG.info("Could not accept token for authentication. Reason: " + e.getMessage());
		}
		catch (JOSEException | IllegalStateException e) {
			LOG.info("The provided token could not be verified due to an invalid signature.");
		}

		// Every caught failure ends here, so callers see only present or empty.
		return Optional.empty();
	}

	/**
	 * Checks run in a fixed order: required claims, time window, iss equal to sub, audience, jti
	 * uniqueness. The jti is stored last, so a token rejected by any earlier check never consumes
	 * its jti.
	 */
	private void verifyClaims(final JwtClaimsSet claims) throws VerificationException {
		final String subject = claims.subject().orElseThrow(() -> new VerificationException("The required sub (subject) claim is missing."));
		final String issuer = claims.issuer().orElseThrow(() -> new VerificationException("The required iss (issuer) claim is missing."));
		final List<String> audience = claims.audience().orElseThrow(() -> new VerificationException("The required aud (audience) claim is missing."));
		final String jwtId = claims.jwtId().orElseThrow(() -> new VerificationException("The required jti (JWT ID) claim is missing."));
		final Instant expires = claims.expirationTime()
			.orElseThrow(() -> new VerificationException("The required exp (expiration time) claim is missing."));

		// The comparison is strict, so exp equal to the current instant is still accepted. With
		// exp 100 and now 100 the token passes; with now 101 it fails.
		if (expires.isBefore(timeProvider.getCurrentInstant())) {
			throw new VerificationException("The token has expired.");
		}

		if (claims.notBeforeTime().isPresent()) {
			// nbf is optional, but when present it must be strictly before now, so nbf equal to
			// now is rejected. The clock is read again here, not shared with the exp check.
			final boolean nbfValid = claims.notBeforeTime().get().isBefore(timeProvider.getCurrentInstant());
			if (!nbfValid) {
				throw new VerificationException("The not before (nbf) claim does not allow processing of the token at this time.");
			}
		}

		if (!Objects.equals(subject, issuer)) {
			throw new VerificationException("The issuer (iss) and subject (sub) claims are not identical.");
		}

		if (!validAudience(audience)) {
			throw new VerificationException("The audience (aud) claim does not match any valid endpoints.");
		}

		// A jti already in the repository means this assertion was accepted before.
		if (!isNew(jwtId)) {
			throw new VerificationException("The JWT ID (jti) claim is not unique.");
		}

		// The entry keeps the token's exp, the instant after which the token would fail the expiry
		// check anyway.
		persistJti(jwtId, expires);
	}

	private void persistJti(final String jwtId, final Instant expires) {
		jtiRepository.insert(new OAuth2AcceptedClientAssertion(OAuth2AcceptedClientAssertionId.clientAssertionId(jwtId), expires));
	}

	/**
	 * Builds six accepted strings, each of three endpoint URIs with and without a trailing slash.
	 * One matching aud entry is enough, so an empty aud list always fails.
	 */
	private boolean validAudience(final List<String> audience) {
		final List<String> validAudiences = Stream.of(
				uriComposer.tokenEndpointURI(),
				uriComposer.pushedAuthorizationRequestURI(),
				uriComposer.providerBaseURI())
			.flatMap(OpenIdConnectPrivateKeyJwtAuthenticationVerifier::withAndWithoutTrailingSlash)
			.toList();

		return audience.stream().anyMatch(validAudiences::contains);
	}

	/**
	 * removeEnd strips at most one slash. A URI text "x/" yields "x" and "x/", but "x//" yields
	 * "x/" and "x//". toASCIIString gives the encoded ASCII form, so aud values must be compared
	 * in that form.
	 */
	private static Stream<String> withAndWithoutTrailingSlash(final URI uri) {
		final String uriString = Strings.CS.removeEnd(uri.toASCIIString(), "/");
		return Stream.of(uriString, uriString + "/");
	}

	/**
	 * True when the repository holds no assertion with this jti.
	 */
	private boolean isNew(final String jwtId) {
		return !jtiRepository.contains(OAuth2AcceptedClientAssertionId.clientAssertionId(jwtId));
	}

	private void verifySignature(final JsonWebSignatureToken jwt, final OAuth2AuthClientId clientId)
	throws JOSEException, VerificationException {
		// A false result becomes VerificationException. A JOSEException from the check itself
		// propagates to verify.
		if (!verifierFor(clientId, jwt).verify(jwt)) {
			throw new VerificationException("The JWT signature is invalid.");
		}
	}

	/**
	 * The loaded client picks a verifier for this particular JWT; an empty result means the client
	 * holds nothing able to check it.
	 */
	private JwsVerifier verifierFor(final OAuth2AuthClientId clientId, final JsonWebSignatureToken jwt)
	throws VerificationException {
		return loadClient(clientId).verifierFor(jwt).orElseThrow(() ->
			new VerificationException("The client with client ID " + LogUtil.logSafeQuote(clientId.id()) + " cannot verify the given JWS.")
		);
	}

	private OAuth2Client loadClient(final OAuth2AuthClientId clientId) throws VerificationException {
		// The authentication client id is converted to the client model's id type before lookup;
		// an unknown client is rejected.
		return clientLoader.tryLoadClient(OAuth2ClientId.oAuth2ClientId(clientId.id())).orElseThrow(() ->
			new VerificationException("The client with client ID " + LogUtil.logSafeQuote(clientId.id()) + " was not found.")
		);
	}

	@SuppressFBWarnings(justification = "generated code")
	public static OpenIdConnectPrivateKeyJwtAuthenticationVerifierBuilder builder() {
		return new OpenIdConnectPrivateKeyJwtAuthenticationVerifierBuilder();
	}

	@SuppressFBWarnings(justification = "generated code")
	private OpenIdConnectPrivateKeyJwtAuthenticationVerifier(final OAuth2ClientLoader clientLoader, final TimeProvider timeProvider,
			final OAuth2EndpointUriComposer uriComposer, final OAuth2AcceptedClientAssertionRepository jtiRepository) {
		this.clientLoader = clientLoader;
		this.timeProvider = timeProvider;
		this.uriComposer = uriComposer;
		this.jtiRepository = jtiRepository;
	}

	/**
	 * Checked and private, it carries the rejection reason that verify logs; it never leaves this
	 * class.
	 */
	private static class VerificationException extends Exception {
		private VerificationException(final String message) {
			super(message);
		}
	}

	@SuppressFBWarnings(justification = "generated code")
	public static class OpenIdConnectPrivateKeyJwtAuthenticationVerifierBuilder {

		@SuppressFBWarnings(justification = "generated code")
		private OAuth2ClientLoader clientLoader;
		@SuppressFBWarnings(justification = "generated code")
		private TimeProvider timeProvider;

		@SuppressFBWarnings(justification = "generated code")
		private OAuth2EndpointUriComposer uriComposer;

		@SuppressFBWarnings(justification = "generated code")
		private OAuth2AcceptedClientAssertionRepository jtiRepository;

		@SuppressFBWarnings(justification = "generated code")
		OpenIdConnectPrivateKeyJwtAuthenticationVerifierBuilder() {
			// nothing to do here
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIdConnectPrivateKeyJwtAuthenticationVerifierBuilder clientLoader(final OAuth2ClientLoader clientLoader) {
			this.clientLoader = clientLoader;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIdConnectPrivateKeyJwtAuthenticationVerifierBuilder timeProvider(final TimeProvider timeProvider) {
			this.timeProvider = timeProvider;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIdConnectPrivateKeyJwtAuthenticationVerifierBuilder uriComposer(final OAuth2EndpointUriComposer uriComposer) {
			this.uriComposer = uriComposer;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIdConnectPrivateKeyJwtAuthenticationVerifierBuilder jtiRepository(final OAuth2AcceptedClientAssertionRepository jtiRepository) {
			this.jtiRepository = jtiRepository;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIdConnectPrivateKeyJwtAuthenticationVerifier build() {
			return new OpenIdConnectPrivateKeyJwtAuthenticationVerifier(clientLoader, timeProvider, uriComposer, jtiRepository);
		}

		@Override
		@SuppressFBWarnings(justification = "generated code")
		public String toString() {
			// Includes each collaborator's own toString output.
			return "OpenIdConnectPrivateKeyJwtAuthenticationVerifier.OpenIdConnectPrivateKeyJwtAuthenticationVerifierBuilder(" +
					"clientLoader=" + clientLoader +
					", timeProvider=" + timeProvider +
					", uriComposer=" + uriComposer +
					", jtiRepository=" + jtiRepository +
					")";
		}
	}
}
