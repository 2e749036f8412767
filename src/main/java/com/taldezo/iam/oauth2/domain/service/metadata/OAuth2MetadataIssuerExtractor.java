package com.taldezo.iam.oauth2.domain.service.metadata;

import com.taldezo.iam.base.domain.service.uri.UriEqualityCheck;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.OAuth2IssuerValidationMode;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataIssuerValidationException;
import com.google.common.annotations.VisibleForTesting;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

/**
 * Determines and validates an issuer ID for an OAuth 2.0 / OpenID Connect provider based on its configuration and the provider URI.
 */
public class OAuth2MetadataIssuerExtractor {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2MetadataIssuerExtractor.class);

	/**
	 * Logger used to report validation errors.
	 */
	private final ELogger logger;

	/**
	 * Lets a test supply its own logger to observe validation warnings.
	 */
	@VisibleForTesting
	OAuth2MetadataIssuerExtractor(ELogger logger) {
		this.logger = logger;
	}

	public OAuth2MetadataIssuerExtractor() {
		this.logger = LOG;
	}

	/**
	 * Determines an issuer ID for an OAuth 2.0 / OpenID Connect provider based on its configuration and the provider URI.
	 *
	 * <p>The configured issuer is validated against the issuer ID derived from the provider URI.
	 *
	 * @param providerUri the provider base URI the issuer ID is derived from
	 * @param configuredIssuer the configured issuer
	 * @param validationMode the validation mode
	 * @return the issuer that should be used for the OAuth 2.0 / OpenID Connect provider
	 * @throws OAuth2MetadataIssuerValidationException  metadata issuer validation does not allow
	 */
	public Issuer determineIssuer(URI providerUri, Issuer configuredIssuer, OAuth2IssuerValidationMode validationMode) throws OAuth2MetadataIssuerValidationException {
		// Empty when Issuer.isValid rejects the provider URI.
		Optional<Issuer> uriDerivedIssuer = tryDerivingValidIssuerId(providerUri);

		if (uriDerivedIssuer.isEmpty()) {
			String errorMessage = "Could not derive valid issuer ID from metadata request URL (URL might not be https or might contain a fragment or query string): " + LogUtil.logSafeQuote(providerUri.toASCIIString());
			handleValidationError(validationMode, errorMessage);
		} else if (!representSameUri(configuredIssuer, uriDerivedIssuer.get())) {
			String message = String.format(
				"Configured issuer ID %s does not match the issuer ID derived from metadata request URL %s.",
				LogUtil.quote(configuredIssuer.getValue()),
				LogUtil.logSafeQuote(uriDerivedIssuer.get().getValue())
			);
			handleValidationError(validationMode, message);
		}

		// Validation never substitutes the derived issuer. In LOG_ONLY and IGNORE mode a
		// mismatching configured issuer is still returned.
		return configuredIssuer;
	}

	/**
	 * Handles a validation error depending on the configured validation mode.
	 *
	 * @param validationMode the validation mode set for the authorization server
	 * @param errorMessage the error message, log-safe-quoted if required
	 * @throws OAuth2MetadataIssuerValidationException if the validation mode is set to fail the error is thrown
	 */
	private void handleValidationError(OAuth2IssuerValidationMode validationMode, String errorMessage) throws OAuth2MetadataIssuerValidationException {
		// LOG_ONLY warns and continues, IGNORE continues silently, and FAIL warns and then throws.
		// Any other mode is an IllegalStateException.
		switch (validationMode) {
			case LOG_ONLY:
				logger.warn(OAuth2LogTypes.OAUTH2_MESSAGE, errorMessage);
				break;
			case IGNORE:
				break;
			case FAIL:
				logger.warn(OAuth2LogTypes.OAUTH2_MESSAGE, errorMessage);
				throw new OAuth2MetadataIssuerValidationException(errorMessage);
			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * A value that does not parse as a URI counts as a mismatch, so it is handled by the
	 * validation mode instead of throwing.
	 */
	private boolean representSameUri(Issuer issuer1, Issuer issuer2) {
		try {
			return UriEqualityCheck.areUrisIdentical(new URI(issuer1.getValue()), new URI(issuer2.getValue()));
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private Optional<Issuer> tryDerivingValidIssuerId(URI providerUri) {
		if (!Issuer.isValid(providerUri)) {
			return Optional.empty();
		}

		return Optional.of(Issuer.issuer(providerUri.toString()));
	}
}
