/*
 * Authenticates a servlet request by its HTTP signature, then returns the credential that a
 * delegate extractor pulled from that request. extract runs a fixed chain: parse the request,
 * check its digest, let the delegate extract the credential, verify the signature with a
 * certificate found by the signature's key id, and check that the credential matches that
 * certificate. Each step either reports progress through the injected debug consumer or throws
 * CredentialExtractorException, so the first failing check ends the chain and later steps never
 * run. Instances come from the Lombok builder, and every field must be non-null.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.domain.model.credential.CertificateBasedCredentialVerifierFactory;
import com.taldezo.iam.common.domain.model.credential.CredentialInfo;
import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestParser;
import com.taldezo.iam.core.domain.model.http.digest.HttpDigestRequestVerifier;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignature;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeaders;
import com.taldezo.iam.core.domain.model.http.signature.key.HttpSignatureCertificateLoaderFactory;
import com.taldezo.iam.core.domain.model.http.signature.parser.HttpSignatureParser;
import com.taldezo.iam.core.domain.model.http.signature.verifier.CertificateBasedHttpSignatureVerifierFactory;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureHeadersVerifierFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.pkix.TrustedCertificateVerifier;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/**
 * Extracts a credential authenticated by HTTP signatures.
 */
@Builder
@AllArgsConstructor
public final class HttpSignatureVerificationCredentialExtractor implements CredentialExtractor {
	/**
	 * Used only as the default sink for progress messages, through the no-argument builder.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(HttpSignatureVerificationCredentialExtractor.class);
	/**
	 * Name of the request header whose values are handed to the signature parser.
	 */
	private static final String SIGNATURE_HEADER = "Signature";

	@NonNull
	private final HttpRequestParser requestParser;
	@NonNull
	private final CredentialExtractor credentialExtractor;
	@NonNull
	private final HttpDigestRequestVerifier digestVerifier;
	/**
	 * Applied in list order to the signature's covered headers; with an empty list no header check
	 * runs and that step passes.
	 */
	@NonNull
	private final List<HttpSignatureHeadersVerifierFactory> signatureHeaderVerifications;
	@NonNull
	private final HttpSignatureCertificateLoaderFactory signingCertificateLoaderFactory;
	@NonNull
	private final TrustedCertificateVerifier trustedCertificateVerifier;
	@NonNull
	private final CertificateBasedHttpSignatureVerifierFactory certificateBasedHttpSignatureVerifierFactory;
	@NonNull
	private final CertificateBasedCredentialVerifierFactory certificateBasedCredentialVerifierFactory;
	/**
	 * Receives every progress message the chain emits.
	 */
	@NonNull
	private final Consumer<String> debugLogger;

	/**
	 * Provides a default builder with preconfigured debug logger.
	 * @return the default builder with preconfigured debug logger
	 */
	public static HttpSignatureVerificationCredentialExtractorBuilder builder() {
		// Binds the logger's debug method, so production builders never expose the consumer type.
		return builder(LOG::debug);
	}

	/**
	 * This method is not to be used in production code, as it exposes the debug logger type as an implementation
	 * detail. It can be used in tests.
	 *
	 * @param debugLogger the debug logger consumer
	 * @return the default builder with the given debug logger
	 */
	@VisibleForTesting
	static HttpSignatureVerificationCredentialExtractorBuilder builder(Consumer<String> debugLogger) {
		// Only the debug logger is preset; all other fields must still be set, because the
		// generated constructor rejects null for each @NonNull field.
		return new HttpSignatureVerificationCredentialExtractorBuilder().debugLogger(debugLogger);
	}

	/**
	 * Extracts the credential and verifies the request's authenticity.
	 * @param servletRequest the HTTP request
	 * @return the credential data
	 * @throws CredentialExtractorException if the request authenticity could not be established
	 */
	@Override
	public CredentialInfo extract(final HttpServletRequest servletRequest)
			throws CredentialExtractorException {
		HttpRequest request = parseRequest(servletRequest);
		verifyDigest(request);
		// The delegate runs after the digest check but before any signature work, and its
		// credential is returned only once verifyCredential has tied it to the signing
		// certificate.
		CredentialInfo credentialInfo = credentialExtractor.extract(servletRequest);
		debugLog("Credential successfully extracted.");
		// Besides checking the signature, this yields the certificate that the final credential
		// check needs.
		X509Certificate certificate = verifySignatureAndGetCertificate(request);
		verifyCredential(credentialInfo, certificate);
		return credentialInfo;
	}

	private HttpRequest parseRequest(final HttpServletRequest servletRequest) throws CredentialExtractorException {
		// An empty result from the parser is turned into an exception, so later steps always get a
		// parsed request.
		Optional<HttpRequest> request = requestParser.parse(servletRequest);
		if (request.isPresent()) {
			debugLog("Request successfully parsed.");
			return request.get();
		} else {
			throw new CredentialExtractorException("HTTP Request could not be parsed.");
		}
	}

	private void verifyDigest(HttpRequest request) throws CredentialExtractorException {
		// A false result covers a missing digest, a wrong one and an algorithm that is not allowed
		// alike.
		if (!digestVerifier.verify(request)) {
			throw new CredentialExtractorException(
					"HTTP Instance Digest validation failed. "
							+ "Either digest is missing, invalid or the used algorithm is not allowed.");
		}
		debugLog("Digest successfully verified.");
	}

	private X509Certificate verifySignatureAndGetCertificate(HttpRequest request) throws CredentialExtractorException {
		// All values of the header are passed on as one list; how none or several are handled is
		// left to the parser.
		List<String> signatureHeaders = request.getHeaderValues(SIGNATURE_HEADER);
		debugLog("Got the following signature headers: " + signatureHeaders);
		HttpSignature httpSignature = parseHttpSignature(signatureHeaders);
		// The headers that the signature covers are checked before any certificate is loaded.
		verifySignatureHeaders(request, httpSignature.headers());
		X509Certificate signingCertificate = loadSigningCertificate(request, httpSignature);
		verifyTrust(signingCertificate);
		verifySignature(request, httpSignature, signingCertificate);
		return signingCertificate;
	}

	private HttpSignature parseHttpSignature(List<String> signatureHeaders) throws CredentialExtractorException {
		Optional<HttpSignature> signature = new HttpSignatureParser(signatureHeaders).parseFromSignatureHeader();
		if (signature.isPresent()) {
			debugLog("Signature successfully parsed.");
			return signature.get();
		} else {
			throw new CredentialExtractorException("Could not extract a HTTP signature from the request");
		}
	}

	private void verifySignatureHeaders(HttpRequest request, HttpSignatureHeaders headers)
			throws CredentialExtractorException {
		for (HttpSignatureHeadersVerifierFactory verifierFactory : signatureHeaderVerifications) {
			// A new verifier is made for this request from each factory, and the first one that
			// rejects the headers stops the loop.
			if (!verifierFactory.create(request).verify(headers)) {
				throw new CredentialExtractorException("HTTP Signature headers validation failed.");
			}
		}
		debugLog("Signature headers successfully verified.");
	}

	private X509Certificate loadSigningCertificate(HttpRequest request, HttpSignature httpSignature)
			throws CredentialExtractorException {
		// The loader is created for this request and looks up the certificate by the key id named
		// in the parsed signature.
		final Optional<X509Certificate> certificate =
				signingCertificateLoaderFactory
						.create(request)
						.load(httpSignature.keyId());
		if (certificate.isPresent()) {
			debugLog("Signing certificate successfully loaded.");
			return certificate.get();
		} else {
			throw new CredentialExtractorException("Could not load certificate to verify HTTP signature");
		}
	}

	private void verifyTrust(X509Certificate certificate) throws CredentialExtractorException {
		// Trust is settled before the signature check, so an untrusted certificate is never used
		// to verify the request.
		if (!trustedCertificateVerifier.verify(certificate)) {
			throw new CredentialExtractorException("Certificate to verify the HTTP signature is not trusted");
		}
		debugLog("Trust of signing certificate successfully verified.");
	}

	private void verifySignature(HttpRequest request, HttpSignature httpSignature,
			X509Certificate signingCertificate) throws CredentialExtractorException {
		// A verifier is built from the trusted certificate and checks the request against the
		// parsed signature.
		if (!certificateBasedHttpSignatureVerifierFactory.create(signingCertificate).verify(request, httpSignature)) {
			throw new CredentialExtractorException("HTTP Signature verification failed");
		}
		debugLog("Signature successfully verified.");
	}

	private void verifyCredential(CredentialInfo credentialInfo, X509Certificate certificate)
			throws CredentialExtractorException {
		// This links the extracted credential to whoever signed the request; a credential that
		// does not match the signing certificate is rejected even though the signature itself was
		// valid.
		if (!certificateBasedCredentialVerifierFactory.create(certificate).verify(credentialInfo.getCredential())) {
			throw new CredentialExtractorException("Credential verification against the signature certificate failed.");
		}
		debugLog("Credential successfully verified.");
	}


	/**
	 * Passes the message to the configured debug logger.
	 *
	 * @param logMessage the message to be logged.
	 */
	private void debugLog(String logMessage) {
		// Every step reports success through this one call, so tests can capture the whole message
		// sequence with their own consumer.
		debugLogger.accept(logMessage);
	}
}
