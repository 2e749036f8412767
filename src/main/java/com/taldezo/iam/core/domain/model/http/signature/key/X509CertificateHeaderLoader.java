/*
 * Loads the signing certificate of a request from one named request header, not from the key id.
 * load looks up the header, requires exactly one value and passes its UTF-8 bytes to
 * X509CertificateFactory, so both PEM text and bare base64 work. A missing or multi-valued header
 * is reported through the debug consumer and gives an empty result.
 */
package com.taldezo.iam.core.domain.model.http.signature.key;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeaders;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.NonNull;

/**
 * HTTP certificate loader which loads the {@link X509Certificate} from the HTTP header.
 * <p>
 * This class is logging all the relevant details therefore nothing is expected to be logged externally
 * in case of a failed certificate load.
 * The certificate value is expected to be either the pem encoded certificate or the corresponding bas64 payload.
 */
public final class X509CertificateHeaderLoader implements HttpSignatureCertificateLoader {

	private static final ELogger LOG = ELoggerFactory.getLogger( X509CertificateHeaderLoader.class );

	/**
	 * Each loader builds its own factory; construction fails with IllegalStateException if the
	 * provider lacks X.509.
	 */
	private final X509CertificateFactory certificateFactory = X509CertificateFactory.certificateFactory();

	private final HttpRequestHeaders httpRequestHeaders;

	private final String headerName;

	/**
	 * Every failure message goes through this consumer, which lets a caller capture the messages
	 * without the real logger.
	 */
	private final Consumer<String> debugLog;

	/**
	 * Constructor for usage outside unit-tests.
	 */
	public X509CertificateHeaderLoader( HttpRequestHeaders httpRequestHeaders, String headerName ) {
		// Production instances log failures at debug level only.
		this( httpRequestHeaders, headerName, LOG::debug );
	}

	/**
	 * Constructor for unit-testing. Allows injecting a custom debug log consumer.
	 */
	@VisibleForTesting
	X509CertificateHeaderLoader( @NonNull HttpRequestHeaders httpRequestHeaders,
		@NonNull String headerName,
		@NonNull Consumer<String> debugLog ) {
		this.httpRequestHeaders = httpRequestHeaders;
		this.headerName = headerName;
		this.debugLog = debugLog;
	}

	@Override
	public Optional<X509Certificate> load( String keyId ) {
		Optional<HttpRequestHeader> certificateHeader = httpRequestHeaders.getHeader( headerName );
		if ( certificateHeader.isEmpty() ) {
			debugLog( "Could not load certificate: certificate header with name " + LogUtil.quote( headerName ) + " not found." );
			return Optional.empty();
		}

		List<String> certificateHeaderValues = certificateHeader.get().getValues();
		// Both zero values and two or more values are rejected, so a certificate split across
		// repeated headers is never combined.
		if ( certificateHeaderValues.size() != 1 ) {
			debugLog( "Could not load certificate: certificate header value for " + LogUtil.quote( headerName ) +
				  " not present in the request or multiple header values's found." );
			return Optional.empty();
		}

		// The keyId argument is not consulted, so the header alone decides the certificate. A
		// value that cannot be parsed gives empty without a log message here.
		return certificateFactory.generate( certificateHeaderValues.getFirst().getBytes( StandardCharsets.UTF_8 ) );
	}

	private void debugLog( String message ) {
		debugLog.accept( message );
	}

}
