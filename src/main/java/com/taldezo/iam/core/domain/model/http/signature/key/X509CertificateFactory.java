/*
 * Turns certificate bytes into an X509Certificate, using an X.509 CertificateFactory from the
 * shared security provider. generate first hands the raw bytes to the factory. If that fails, it
 * reads them as UTF-8 text, strips the PEM begin and end markers and all whitespace,
 * base64-decodes the rest and parses the result. Every failure collapses into an empty Optional,
 * and a certificate that is not X.509 is dropped.
 */
package com.taldezo.iam.core.domain.model.http.signature.key;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.security.util.SecurityProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * This class is responsible for generating {@link X509Certificate} objects from byte array.
 * The byte array is expected to be either a pem encoded certificate or the corresponding bas64 payload.
 */
@RequiredArgsConstructor( access = AccessLevel.PRIVATE )
public final class X509CertificateFactory {

	private static final String BEGIN_CERTIFICATE_TAG = "-----BEGIN CERTIFICATE-----";
	private static final String END_CERTIFICATE_TAG = "-----END CERTIFICATE-----";

	private static final Provider PROVIDER = SecurityProvider.getProvider();
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile( "\\s*" );

	@NonNull
	private final CertificateFactory factory;

	/**
	 * Create a new instance of the {@link X509CertificateFactory}.
	 */
	public static X509CertificateFactory certificateFactory() {
		try {
			// A provider that cannot supply X.509 is treated as a setup error, so creating the
			// factory fails loudly instead of returning an unusable instance.
			return new X509CertificateFactory( CertificateFactory.getInstance( "X.509", PROVIDER ) );
		} catch ( CertificateException e ) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Generates a {@link X509Certificate} using the provided byte array.
	 * The input can be either a pem encoded certificate or the pure base64 payload.
	 */
	public Optional<X509Certificate> generate( byte[] certificateData ) {
		// The raw attempt runs first and the text fallback only runs when it comes back empty, so
		// input the factory already understands is never rewritten.
		return tryGeneratingCertificateWithFactory( certificateData )
			  .or( () -> decodePEMLikeFormat( certificateData ) )
			  .filter( X509Certificate.class::isInstance )
			  .map( X509Certificate.class::cast );
	}

	private Optional<Certificate> tryGeneratingCertificateWithFactory( byte[] certificateData ) {
		try {
			// A fresh stream is made on every call, so the same byte array can be read again by
			// the fallback after a failed attempt here.
			return Optional.ofNullable( factory.generateCertificate( new ByteArrayInputStream( certificateData ) ) );
		} catch ( CertificateException e ) {
			return Optional.empty();
		}
	}

	private Optional<Certificate> decodePEMLikeFormat( byte[] certificateData ) {
		String pemEncodedCert = new String( certificateData, StandardCharsets.UTF_8 );
		// The markers are only recognised at the very start and end of the text, checked before
		// whitespace is removed. replace then drops every occurrence of that marker, not just the
		// first.
		if ( pemEncodedCert.startsWith( BEGIN_CERTIFICATE_TAG ) ) {
			pemEncodedCert = pemEncodedCert.replace( BEGIN_CERTIFICATE_TAG, "" );
		}
		if ( pemEncodedCert.endsWith( END_CERTIFICATE_TAG ) ) {
			pemEncodedCert = pemEncodedCert.replace( END_CERTIFICATE_TAG, "" );
		}
		// Remove all whitespace, including line breaks, so that only the base64 payload remains.
		pemEncodedCert = WHITESPACE_PATTERN.matcher( pemEncodedCert ).replaceAll( "" );
		return decodePlainBase64DER( pemEncodedCert );
	}

	private Optional<Certificate> decodePlainBase64DER( String certificateData ) {
		try {
			// A payload that is not valid base64 surfaces as IllegalArgumentException and, like a
			// parse error, yields empty.
			ByteArrayInputStream decodedStream = new ByteArrayInputStream( Base64Util.decode( certificateData ) );
			return Optional.ofNullable( factory.generateCertificate( decodedStream ) );
		} catch ( IllegalArgumentException | CertificateException e ) {
			return Optional.empty();
		}
	}

}
