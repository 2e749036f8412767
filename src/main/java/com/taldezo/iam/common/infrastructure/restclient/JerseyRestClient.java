/*
 * Sends REST requests through one lazily built Jersey client that uses the Apache connector,
 * failing over across a list of server base URLs. The builder constructor normalizes the options,
 * checks them in validate and defers client creation to a memoized supplier. issueRequest, read
 * and send all go through sendRequest, which adds static headers and then tries the servers in
 * turn, starting from lastWorkingServerIndex. For each response or ProcessingException it asks the
 * retry policy whether to move to the next server. On first use, createHttpClient builds the
 * client from the key and trust stores, request logging, a pooled connection manager and optional
 * basic auth and proxy settings.
 */
package com.taldezo.iam.common.infrastructure.restclient;

import com.taldezo.iam.common.api.domain.model.exception.ExternalServiceUnavailableException;
import com.taldezo.iam.core.application.configuration.basicauth.BasicAuthCredentialsConfig;
import com.taldezo.iam.core.misc.util.httpclient.PoolingHttpClientConnectionManagerFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.jul.ElogBasedJulLogger;
import com.taldezo.iam.security.util.crypto.KeyStoreUtils;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Configurable;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import lombok.Builder;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.StandardCookieSpec;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.glassfish.jersey.apache5.connector.Apache5ConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.logging.LoggingFeature;

public final class JerseyRestClient implements RestClient {

	private static final ELogger LOG = ELoggerFactory.getLogger(JerseyRestClient.class);

	/**
	 * Store type used to load both the key store and the trust store files in createKeyStore.
	 */
	private static final String DEFAULT_KEYSTORE_TYPE = "JKS";

	/**
	 * Fallback used by safeConnectTimeout when the configured timeout is zero or negative.
	 */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

	private final Optional<File> keyStorePath;

	private final Optional<String> keyStorePassword;

	private final Optional<File> trustStorePath;

	private final Optional<String> trustStorePassword;

	private final List<String> serverUrls;

	private final RestClientRetryPolicy retryPolicy;

	/**
	 * Serves as the connect, read, response and socket timeout alike, and is always positive once
	 * the constructor has run.
	 */
	private final Duration timeout;

	/**
	 * May be null; requestConfig applies it as the connection request timeout only when it is
	 * positive.
	 */
	private final Duration connectionManagerTimeout;

	/**
	 * At least 1, and used as both the total pool limit and the per-route limit.
	 */
	private final int connectionPoolMaxSize;

	private final Optional<BasicAuthCredentialsConfig> basicAuthCredentials;

	private final Optional<RestClientProxySettings> proxySettings;

	private final RequestEntityProcessing requestEntityProcessing;

	private final Optional<StaticRestRequestHeaderService> staticRestRequestHeaderService;
	/**
	 * Memoized, so createHttpClient runs on the first get() only and every later request reuses
	 * the same client and connection pool.
	 */
	private final Supplier<Client> client;

	/** The index of the last working server URL. Will be 0 at start and updated on each server switchover. */
	private int lastWorkingServerIndex;

	@Builder
	JerseyRestClient(@Nonnull List<String> serverUrls, @Nonnull RestClientRetryPolicy retryPolicy, @Nonnull Duration timeout,
			int connectionPoolMaxSize, File keyStorePath, String keyStorePassword, File trustStorePath,
			String trustStorePassword, BasicAuthCredentialsConfig basicAuthCredentials, RestClientProxySettings proxySettings,
			@Nonnull RequestEntityProcessing requestEntityProcessing, StaticRestRequestHeaderService staticRestRequestHeaderService,
			Duration connectionManagerTimeout) {

		this.serverUrls = serverUrls;
		this.retryPolicy = retryPolicy;
		// The timeout must not be null; Duration.ZERO or a negative value such as -5s becomes the
		// 30 second default.
		this.timeout = safeConnectTimeout(timeout);
		// For example, 0 or -3 becomes 1, so the connection pool always allows at least one
		// connection.
		this.connectionPoolMaxSize = Math.max(connectionPoolMaxSize, 1); // ensure minimum of 1
		this.requestEntityProcessing = requestEntityProcessing;
		this.keyStorePath = Optional.ofNullable(keyStorePath);
		this.keyStorePassword = Optional.ofNullable(keyStorePassword);
		this.trustStorePath = Optional.ofNullable(trustStorePath);
		this.trustStorePassword = Optional.ofNullable(trustStorePassword);
		this.basicAuthCredentials = Optional.ofNullable(basicAuthCredentials);
		this.staticRestRequestHeaderService = Optional.ofNullable(staticRestRequestHeaderService);
		this.proxySettings = Optional.ofNullable(proxySettings);
		// Kept as given, possibly null, unlike the Optional-wrapped fields above.
		this.connectionManagerTimeout = connectionManagerTimeout;

		// Client creation is only deferred here; it reads the fields assigned above when the first
		// request calls client.get().
		this.client = Suppliers.memoize(this::createHttpClient);

		// Runs after all fields are set because it reads them, so bad configuration fails at
		// construction rather than on the first request.
		validate();
	}

	private void validate() {
		// Without at least one URL, sendRequest would fail on serverUrls.get with an index error.
		if (serverUrls.isEmpty()) {
			throw new RestClientException("At least one server URL must be set");
		}
		// Loads each store file only so that a bad path or password throws now; the loaded store
		// is discarded and createHttpClient loads it again.
		keyStorePath.ifPresent(path -> createKeyStore(path, keyStorePassword));
		trustStorePath.ifPresent(path -> createKeyStore(path, trustStorePassword));
	}

	private static Duration safeConnectTimeout(Duration connectTimeout) {
		return connectTimeout.isPositive() ? connectTimeout : DEFAULT_TIMEOUT;
	}

	@VisibleForTesting
	Duration getConnectAndReadTimeout() {
		return timeout;
	}

	@Override
	public RestResponse issueRequest(RestRequest request) throws RestClientException {
		// Returns the response still open, so the caller must close it.
		return sendRequest(request);
	}

	@Override
	public <T> T read(RestRequest request, Function<RestResponse, T> responseHandler) throws RestClientException {
		// try-with-resources closes the response once the handler returns, so the handler must
		// pull out everything it needs and not keep the response.
		try (RestResponse response = sendRequest(request)) {
			return responseHandler.apply(response);
		}
	}

	@Override
	public void send(RestRequest request, Consumer<RestResponse> responseHandler) throws RestClientException {
		try (RestResponse response = sendRequest(request)) {
			responseHandler.accept(response);
		}
	}

	private RestResponse sendRequest(RestRequest request) {
		// Where the failover loop stops after wrapping around, so each URL is tried at most once
		// per call.
		int startIndex = lastWorkingServerIndex;
		int currentIndex = lastWorkingServerIndex; // resume where last request left off

		RestRequest actualRequest = staticRestRequestHeaderService
				.map(service -> service.addStaticRequestHeaders(request))
				.orElse(request);

		String currentServerUri = serverUrls.get(currentIndex);

		// Example with 3 URLs and lastWorkingServerIndex 1: the loop tries indexes 1, 2 and 0,
		// then stops when it is back at 1.
		do {
			if (serverUrls.size() > 1) {
				LOG.debug("Using server base URL at index " + currentIndex + ": " + currentServerUri);
			}
			Optional<RestResponse> response = issueRequestToUrl(actualRequest, currentServerUri);
			if (response.isPresent()) {
				// Remembers the server that answered, so the next request starts there instead of
				// at index 0.
				this.lastWorkingServerIndex = currentIndex;
				return response.get();
			}

			// Modulo wraps the last index back to 0.
			currentIndex = (currentIndex + 1) % serverUrls.size();
			currentServerUri = serverUrls.get(currentIndex);
		} while (currentIndex != startIndex);

		// Reached only when the retry policy rejected every server; because currentIndex is back
		// at startIndex, the reported URL is the first server tried.
		throw new ExternalServiceUnavailableException(
				"Could not find a reachable REST server for request " + actualRequest.getDescription(), actualRequest.getUrl(currentServerUri));
	}

	/**
	 * @return Empty Optional, if and only if the retry policy prefers a failover to another target
	 * @throws ExternalServiceUnavailableException
	 *             if the request failed and the failure should be reported to the caller
	 */
	private Optional<RestResponse> issueRequestToUrl(RestRequest request, String serverUrl) {
		try {
			Response response = invoke(client.get(), request, serverUrl);
			if (retryPolicy.retryRequestWithResponse(response)) {
				LOG.debug("The retry policy indicates that the request must be retried.");
				// Closes the rejected response so its connection goes back to the pool before the
				// next server is tried.
				response.close();
				return Optional.empty();
			}
			return Optional.of(new RestResponse(response, request.getUrl(serverUrl)));
		} catch (ProcessingException ex) {
			if (retryPolicy.retryRequestWithProcessingException(ex)) {
				LOG.debug("A ProcessingException occurred and the retry policy indicates that the request should be retried.", ex);
				return Optional.empty();
			}
			// A failure the policy does not want retried ends failover at once and goes straight
			// to the caller.
			throw new ExternalServiceUnavailableException("Failure during REST call: " + ex.getMessage(), request.getUrl(serverUrl), ex);
		}
	}

	private static Response invoke(Client client, RestRequest request, String baseUrl) {
		LOG.debug("Sending request: " + request.getMethod() + " " + request.getUrl(baseUrl));

		Invocation invocation = request.toInvocation(client, baseUrl);
		return invocation.invoke();
	}

	private Client createHttpClient() {
		var clientBuilder = ClientBuilder.newBuilder();
		// A configured key store without a password fails here when the client is first built.
		keyStorePath.map(path -> createKeyStore(path, keyStorePassword))
				.ifPresent(keyStore -> clientBuilder.keyStore(keyStore, keyStorePassword.orElseThrow(() -> new RestClientException("Missing key store password"))));
		trustStorePath.map(path -> createKeyStore(path, trustStorePassword))
				.ifPresent(clientBuilder::trustStore);
		// Logs requests and responses through the application logger.
		clientBuilder.register(createLoggingFeature());
		clientBuilder.withConfig(createClientConfig());

		var newClient = clientBuilder.build();
		// Basic auth is registered on the built client rather than on the builder, and only when
		// credentials were given.
		createBasicAuthCredentialsFeature().ifPresent(((Configurable) newClient)::register);
		return newClient;
	}

	/**
	 * An empty password Optional is passed through unchanged; the checked KeyStoreException is
	 * wrapped in the unchecked RestClientException.
	 */
	private static KeyStore createKeyStore(File path, Optional<String> password) {
		try {
			return KeyStoreUtils.createKeyStoreFromFile(path, password, DEFAULT_KEYSTORE_TYPE);
		} catch (KeyStoreException e) {
			throw new RestClientException("Generation of a KeyStore failed", e);
		}
	}

	private Optional<HttpAuthenticationFeature> createBasicAuthCredentialsFeature() {
		return basicAuthCredentials
				.map(c -> HttpAuthenticationFeature.basic(c.getUsername(), c.getPassword()));
	}

	private static LoggingFeature createLoggingFeature() {
		// Logs at FINER with headers only; 8192 is the maximum entity size passed to
		// LoggingFeature.
		var logger = new ElogBasedJulLogger(LOG, Level.FINER); // log at finer level
		return new LoggingFeature(logger, Level.FINER, LoggingFeature.Verbosity.HEADERS_ONLY, 8192);
	}

	private Configuration createClientConfig() {
		var config = new ClientConfig();
		// Passes the pooled connection manager to the Apache connector through this property, so
		// pool size and TLS settings apply to every request.
		config.property("jersey.config.apache5.client.connectionManager", createConnectionManager());
		config.connectorProvider(new Apache5ConnectorProvider());
		config.register(JacksonJsonProvider.class);
		// Redirects are not followed, so 3xx responses reach the retry policy and the caller as
		// they are.
		config.property("jersey.config.client.followRedirects", false);
		// Both values are in milliseconds, so the 30 second default becomes 30000.
		config.property("jersey.config.client.connectTimeout", timeout.toMillis());
		config.property("jersey.config.client.readTimeout", timeout.toMillis());
		config.property("jersey.config.client.request.entity.processing", requestEntityProcessing.name());
		config.property("jersey.config.apache5.client.handleCookies", true);
		config.property("jersey.config.apache5.client.requestConfig", requestConfig());
		// The proxy URI is always set when proxy settings exist, while username and password are
		// set only when present.
		proxySettings.ifPresent(proxy -> {
			config.property("jersey.config.client.proxy.uri", proxy.uri().toASCIIString());
			proxy.username().ifPresent(un -> config.property("jersey.config.client.proxy.username", un));
			proxy.password().ifPresent(pw -> config.property("jersey.config.client.proxy.password", pw));
		});
		return config;
	}

	private RequestConfig requestConfig() {
		var builder = RequestConfig.custom()
				.setCookieSpec(StandardCookieSpec.IGNORE);
		if (timeout.isPositive()) {
			builder.setResponseTimeout(Timeout.of(timeout));
		}
		// A null or non-positive value leaves the library's default connection request timeout in
		// place.
		if (connectionManagerTimeout != null && connectionManagerTimeout.isPositive()) {
			builder.setConnectionRequestTimeout(Timeout.of(connectionManagerTimeout));
		}
		return builder.build();
	}

	private HttpClientConnectionManager createConnectionManager() {
		return PoolingHttpClientConnectionManagerFactory
				.createDefaultConnectionManager(createSslSocketFactory(), timeout)

				// 'Total' refers to the total number of connections in the pool, and 'per route' refers to the number of connections per
				// (host, port)-route, so if both are set to the same value, you can think of this as refering to the total and maximum
				// number of connections to each destination host
				.setMaxConnTotal(connectionPoolMaxSize)
				.setMaxConnPerRoute(connectionPoolMaxSize)

				.setDefaultSocketConfig(socketConfig())
				.build();
	}

	private SocketConfig socketConfig() {
		return SocketConfig.custom()
				.setSoTimeout(Timeout.of(timeout))
				.build();
	}

	private DefaultClientTlsStrategy createSslSocketFactory() {
		try {
			SSLContextBuilder contextBuilder = SSLContexts.custom();

			// The store password is also used as the private key password, so both must match in
			// the key store file.
			if (keyStorePath.isPresent()) {
				// Key and store password are expected to be identical
				var keyAndStorePassword = keyStorePassword.map(String::toCharArray)
						.orElseThrow(() -> new RestClientException("Missing key store password"));
				contextBuilder.loadKeyMaterial(keyStorePath.get(), keyAndStorePassword, keyAndStorePassword);
			}

			if (trustStorePath.isPresent()) {
				// Unlike validate, which accepts a trust store without a password, building the
				// TLS context requires one.
				contextBuilder.loadTrustMaterial(trustStorePath.get(), trustStorePassword.map(String::toCharArray)
						.orElseThrow(() -> new RestClientException("Missing trust store password")));
			}

			return new DefaultClientTlsStrategy(contextBuilder.build());
		} catch (IOException e) {
			throw new RestClientException("Failed to load trust/key store", e);
		} catch (GeneralSecurityException e) {
			throw new RestClientException("Failed to create SSLConnectionSocketFactory", e);
		}
	}
}
