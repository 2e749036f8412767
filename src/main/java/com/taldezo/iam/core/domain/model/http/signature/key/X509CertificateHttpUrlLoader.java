/*
 * Treats the signature key id as a URL, downloads the certificate from it and keeps the parsed
 * result in a bounded Guava LoadingCache keyed by URI. load parses the key id, and on a cache miss
 * InternalLoader sends a GET through the shared HttpClient, accepts only status 200 and turns the
 * body into a certificate with X509CertificateFactory. Any failure in the loader is logged through
 * the debug consumer and thrown as CertificateCachingException. The cache wraps that in an
 * ExecutionException, which load turns into an empty result. Guava stores only successful loads,
 * so a failed URL is fetched again on the next call.
 */
package com.taldezo.iam.core.domain.model.http.signature.key;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * HTTP certificate loader capable of loading the certificate using HTTP url.
 * <p>
 * This class is caching the certificates fetched via HTTP URL.
 * The caching is based on a Guava Cache configured with a fixed number of elements.
 * <p>
 * The {@link X509CertificateFactory} is responsible with creating the certificate from the fetched URL response.
 * <p>
 * This class is logging all the relevant details therefore nothing is expected to be logged externally
 * in case of a failed certificate load.
 */
public final class X509CertificateHttpUrlLoader implements HttpSignatureCertificateLoader {

	private static final ELogger LOG = ELoggerFactory.getLogger( X509CertificateHttpUrlLoader.class );

	/**
	 * Cache for holding the loaded certificates identified by their URL.
	 * Note that the internal cache has a fixed size and no expiration time is set.
	 */
	private final LoadingCache<URI, X509Certificate> cache;

	private final Consumer<String> debugLog;

	/**
	 * Constructor for usage outside unit-tests.
	 */
	public X509CertificateHttpUrlLoader( HttpClient httpClient, long maximumCacheSize ) {
		this( httpClient, maximumCacheSize, LOG::debug );
	}

	/**
	 * Constructor for unit-testing. Allows injecting a custom debug log consumer.
	 */
	@VisibleForTesting
	X509CertificateHttpUrlLoader( HttpClient httpClient, long maximumCacheSize, Consumer<String> debugLog ) {
		this.debugLog = debugLog;
		// maximumSize bounds how many URIs are held, and with no expiry a certificate stays until
		// it is evicted for size. A size of zero keeps nothing, so every call fetches again.
		this.cache = CacheBuilder.newBuilder()
			  .maximumSize( maximumCacheSize )
			  .build( new InternalLoader( httpClient, debugLog ) );
	}

	@Override
	public Optional<X509Certificate> load( String keyId ) {
		try {
			// The key id is parsed as it stands. A malformed string fails here before any network
			// call and is logged in log-safe quoted form.
			URI uri = new URI( keyId );
			// On a miss, cache.get runs InternalLoader.load synchronously for this URI. Guava
			// makes concurrent callers for the same URI wait on that one load instead of each
			// fetching.
			return Optional.of( cache.get( uri ) );
		} catch ( URISyntaxException e ) {
			debugLog( "Could not load certificate: invalid url: " + LogUtil.logSafeQuote( keyId ) );
			return Optional.empty();
		} catch ( ExecutionException e ) { // is thrown by cache get
			// logging already happened in the loader
			return Optional.empty();
		}
	}

	private void debugLog( String message ) {
		debugLog.accept( message );
	}

	@RequiredArgsConstructor
	private static final class InternalLoader extends CacheLoader<URI, X509Certificate> {

		private final X509CertificateFactory certificateFactory = X509CertificateFactory.certificateFactory();

		@NonNull
		private final HttpClient httpClient;

		private final Consumer<String> debugLog;

		@Override
		public X509Certificate load( URI key ) throws X509CertificateHttpUrlLoader.CertificateCachingException {
			try {
				// The response handler builds the certificate while the response is still open, so
				// the body is read and parsed inside execute.
				return httpClient.execute( new HttpGet( key ), byteArrayResponseHandler( key ) );
			} catch ( FailureException e ) {
				// The handler's FailureException messages already name the URL and the reason, so
				// they are logged and rethrown unchanged.
				throw logAndException( e.getMessage() );
			} catch ( IOException e ) {
				throw logAndException( "Unable to fetch or parse the certificate from " + LogUtil.logSafeQuote( key ) + ": " + e.getMessage(), e );
			}
		}

		private HttpClientResponseHandler<X509Certificate> byteArrayResponseHandler( URI uri ) {
			return response -> {
				int statusCode = response.getCode();
				// Only exactly 200 counts as success. Any other code, including other 2xx codes,
				// ends the load.
				if ( HttpStatus.SC_SUCCESS != statusCode ) {
					throw new FailureException(
						  "Unable to load the certificate from " + LogUtil.logSafeQuote( uri ) + ". Request was not successful: Response status: " + statusCode );
				}

				// A body that neither parse path accepts becomes a FailureException, never a null,
				// because a Guava CacheLoader must not return null.
				return certificateFactory.generate( EntityUtils.toByteArray( response.getEntity() ) )
					  .orElseThrow( () -> new FailureException( "Unable to parse the certificate from " + LogUtil.logSafeQuote( uri ) + "." ) );
			};
		}

		private X509CertificateHttpUrlLoader.CertificateCachingException logAndException( String message, IOException e ) {
			debugLog.accept( message );
			return new X509CertificateHttpUrlLoader.CertificateCachingException( message, e );
		}

		private X509CertificateHttpUrlLoader.CertificateCachingException logAndException( String message ) {
			debugLog.accept( message );
			return new X509CertificateHttpUrlLoader.CertificateCachingException( message );
		}

	}

	/**
	 * This exception is checked, so Guava wraps it in the ExecutionException that the outer load
	 * catches.
	 */
	private static class CertificateCachingException extends Exception {

		public CertificateCachingException( String message ) {
			super( message );
		}

		public CertificateCachingException( String message, Throwable cause ) {
			super( message, cause );
		}

	}
}
