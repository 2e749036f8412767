package com.taldezo.iam.core.misc.util.httpclient;

import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.core.infrastructure.http.client.ApacheHttpClient;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.message.BasicHeader;

/**
 * Flexible configuration of an {@link HttpClient}.
 *<br>
 * Usage
 *<pre>{@code
 * HttpClient httpClient = new HttpClientBuilder()
 * 	...
 * 	.setXYZ(xyz)
 * 	...
 * 	.buildHttpClient();
 *}</pre>
 * See individual setters for what they configure and their defaults.
 */
public class HttpClientBuilder {

	/**
	 * Used for the connect timeout and the connection-manager request timeout. It is also the read
	 * timeout when none is set.
	 */
	static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);

	private String proxyHost;
	private Integer proxyPort;
	private String proxyUser;
	private String proxyPassword;

	private InputStream trustStoreInputStream;
	private String trustStoreType;
	private String trustStorePassword;

	private InputStream keyStoreInputStream;
	private String keyStoreType;
	private String keyStorePassword;
	private String privateKeyPassword;

	/**
	 * Both TLS checks stay on unless a caller switches them off through the setters.
	 */
	private boolean allowTrustedCertsOnly = true;
	private boolean verifyHostnames = true;

	// The connect timeout.
	// Default value is 60 seconds.
	private Duration connectTimeout = DEFAULT_TIMEOUT;
	// The read timeout. A value of null means the connect timeout is used.
	private Duration readTimeout;

	private String basicAuthUsername;
	private String basicAuthPassword;
	private boolean preemptiveAuth;

	private String bearerToken;
	private ApacheHttpClientBuilder apacheHttpClientBuilder;
	private String userAgent;
	private Optional<String> correlationIdHeaderName = Optional.empty();
	private boolean redirectsEnabled;

	public HttpClient buildHttpClient() throws GeneralSecurityException, IOException {
		return new ApacheHttpClient(build());
	}

	/**
	 * Settings go into one ApacheHttpClientBuilder kept in a field. A second call applies every
	 * setting again to that same instance, including the request interceptors. All TLS inputs are
	 * set before usingSslSocketFactory.
	 */
	public CloseableHttpClient build()
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
			KeyManagementException, UnrecoverableKeyException {
		if (this.apacheHttpClientBuilder == null) {
			this.apacheHttpClientBuilder = new ApacheHttpClientBuilder();
		}
		applyTrustStrategy(apacheHttpClientBuilder);
		applyHostNameVerifier(apacheHttpClientBuilder);

		applyTrustStore(apacheHttpClientBuilder);
		applyKeyStore(apacheHttpClientBuilder);
		apacheHttpClientBuilder
				.setPrivateKeyPassword(privateKeyPassword)
				.usingSslSocketFactory();

		applyConnectionManagerWithTimeouts(apacheHttpClientBuilder);
		apacheHttpClientBuilder.setRedirecting(redirectsEnabled)
				.usingReuseStrategyToNoReuse();
		applyProxySettings(apacheHttpClientBuilder);
		applyUserAgent(apacheHttpClientBuilder);
		applyBasicAuth(apacheHttpClientBuilder);
		applyBearerToken(apacheHttpClientBuilder);
		// Always registered. It adds a header only when a header name was set and the log context
		// holds a correlation id.
		addCorrelationIdHeader(apacheHttpClientBuilder);

		return apacheHttpClientBuilder.build();
	}

	private void applyBearerToken(ApacheHttpClientBuilder apacheHttpClientBuilder) {
		// A null token adds no Authorization header. An empty token still sends "Bearer ".
		if (bearerToken != null) {
			apacheHttpClientBuilder.addRequestInterceptor(bearerTokenRequestInterceptor());
		}
	}

	private void applyBasicAuth(ApacheHttpClientBuilder apacheHttpClientBuilder) {
		// A username turns basic auth on. The password is passed as given, even when null.
		if (basicAuthUsername != null) {
			apacheHttpClientBuilder.setBasicAuthCredentials(basicAuthUsername, basicAuthPassword,
					preemptiveAuth);
		}
	}

	public HttpClientBuilder setPreemptiveAuth(boolean preemptiveAuth) {
		this.preemptiveAuth = preemptiveAuth;
		return this;
	}

	private void applyProxySettings(ApacheHttpClientBuilder apacheHttpClientBuilder) {
		// A proxy needs both a non-empty host and a non-null port, otherwise connections go
		// direct. Without a non-empty user the proxy password is ignored.
		if (StringUtils.isNotEmpty(proxyHost) && proxyPort != null) {
			if (StringUtils.isNotEmpty(proxyUser)) {
				apacheHttpClientBuilder.usingProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
			} else {
				apacheHttpClientBuilder.usingProxy(proxyHost, proxyPort);
			}
		}
	}

	private void applyConnectionManagerWithTimeouts(ApacheHttpClientBuilder apacheHttpClientBuilder) {
		apacheHttpClientBuilder.usingConnectionManager(connectTimeout);

		// The connection-manager request timeout reuses the connect timeout.
		apacheHttpClientBuilder.setConnectionManagerRequestTimeout(connectTimeout);

		// Example: a connect timeout of 10s with no read timeout gives a 10s read timeout.
		apacheHttpClientBuilder.setReadTimeout(readTimeout != null ? readTimeout : connectTimeout);
	}

	private void applyKeyStore(ApacheHttpClientBuilder apacheHttpClientBuilder)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (keyStoreInputStream != null) {
			// A key store without a password fails fast with NullPointerException. The type may be
			// null.
			Objects.requireNonNull(keyStorePassword, "The keyStorePassword is null.");
			apacheHttpClientBuilder.usingKeyStore(keyStoreInputStream, keyStorePassword, keyStoreType);
		}
	}

	private void applyTrustStore(ApacheHttpClientBuilder apacheHttpClientBuilder)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (trustStoreInputStream != null) {
			// A trust store without a password fails fast with NullPointerException. The type may
			// be null.
			Objects.requireNonNull(trustStorePassword, "The trustStorePassword is null.");
			apacheHttpClientBuilder.usingTrustStore(trustStoreInputStream, trustStorePassword,
					trustStoreType);
		}
	}

	private void applyHostNameVerifier(ApacheHttpClientBuilder apacheHttpClientBuilder) {
		if (verifyHostnames) {
			apacheHttpClientBuilder.usingDefaultHostnameVerifier();
		} else {
			apacheHttpClientBuilder.usingAllHostnameVerifier();
		}
	}

	private void applyTrustStrategy(ApacheHttpClientBuilder apacheHttpClientBuilder) {
		// With the flag true, nothing is set here and the default trust handling applies.
		if (!allowTrustedCertsOnly) {
			apacheHttpClientBuilder.usingTrustAllCertificatesStrategy();
		}
	}

	/**
	 * A blank path gives null, which clears the store. Paths that are neither classpath nor
	 * implicit filesystem paths also give null without an error. A missing classpath resource
	 * gives null from getResourceAsStream, so no store is used.
	 */
	private InputStream convertKeyStorePathToInputStream(String keyStorePath)
			throws IOException {
		InputStream inputStream = null;

		if (StringUtils.isNotBlank(keyStorePath)) {
			if (Config.isExplicitClassloaderPath(keyStorePath)) {
				inputStream = HttpClientBuilder.class.getResourceAsStream(
						Config.removeSchemePrefix(keyStorePath));
			} else if (Config.isImplicitFilesystemPath(keyStorePath)) {
				// Opens the file immediately. A missing file raises an IOException from the
				// setter, not from build().
				inputStream = Files.newInputStream(Path.of(Config.removeSchemePrefix(keyStorePath)));
			}
		}

		return inputStream;
	}

	/**
	 * A null file gives a null stream, which clears the store.
	 */
	private InputStream convertKeyStoreFileToInputStream(File keyStoreFile) throws IOException {
		InputStream inputStream = null;
		if (keyStoreFile != null) {
			inputStream = Files.newInputStream(keyStoreFile.toPath());
		}
		return inputStream;
	}

	private void applyUserAgent(final ApacheHttpClientBuilder builder) {
		// A blank user agent leaves the client's default unchanged.
		if (StringUtils.isNotBlank(userAgent)) {
			builder.setUserAgent(userAgent);
		}
	}

	private void addCorrelationIdHeader(final ApacheHttpClientBuilder apacheHttpClientBuilder) {
		apacheHttpClientBuilder.addRequestInterceptor(
				correlationIdHeaderRequestInterceptor(correlationIdHeaderName));
	}

	/**
	 * Package-private injection point. The instance passed in is the one build() configures and
	 * builds.
	 */
	HttpClientBuilder setBasicHttpClientBuilder(
			final ApacheHttpClientBuilder apacheHttpClientBuilder) {
		this.apacheHttpClientBuilder = apacheHttpClientBuilder;
		return this;
	}

	/**
	 * Optional HTTP proxy host. HTTP connections are proxied if both host and port are set and non-empty (see
	 * {@link #setProxyPort(Integer)}).
	 *
	 * @param newProxyHost proxy host (nullable)
	 */
	public HttpClientBuilder setProxyHost(@Nullable String newProxyHost) {
		proxyHost = newProxyHost;
		return this;
	}

	/**
	 * Optional HTTP proxy port. HTTP connections are proxied if both host and port are set and non-empty (see
	 * {@link #setProxyHost(String)}).
	 *
	 * @param newProxyPort proxy port (nullable)
	 */
	public HttpClientBuilder setProxyPort(@Nullable Integer newProxyPort) {
		proxyPort = newProxyPort;
		return this;
	}

	/**
	 * Optional HTTP proxy username (see {@link #setProxyHost(String)}).
	 *
	 * @param newProxyUser proxy username (nullable)
	 */
	public HttpClientBuilder setProxyUser(@Nullable String newProxyUser) {
		proxyUser = newProxyUser;
		return this;
	}

	/**
	 * Optional HTTP proxy password (see {@link #setProxyHost(String)}).
	 *
	 * @param newProxyPassword proxy password (nullable)
	 */
	public HttpClientBuilder setProxyPassword(@Nullable String newProxyPassword) {
		proxyPassword = newProxyPassword;
		return this;
	}

	public HttpClientBuilder setUserAgent(@Nullable String newUserAgent) {
		userAgent = newUserAgent;
		return this;
	}

	public HttpClientBuilder setCorrelationIdHeaderName(@Nullable String newCorrelationIdHeaderName) {
		// Null becomes Optional.empty, which suppresses the correlation id header.
		this.correlationIdHeaderName = Optional.ofNullable(newCorrelationIdHeaderName);
		return this;
	}

	/**
	 * Optional HTTP truststore in form of an input stream (see {@link #setTrustStore(File)} and
	 * {@link #setTrustStore(String)}).
	 *
	 * @param newTrustStoreInputStream truststore input stream (nullable)
	 */
	public HttpClientBuilder setTrustStore(@Nullable InputStream newTrustStoreInputStream) {
		trustStoreInputStream = newTrustStoreInputStream;
		return this;
	}

	/**
	 * Optional HTTP truststore in form of a file (see {@link #setTrustStore(InputStream)} and
	 * {@link #setTrustStore(String)}).
	 *
	 * @param trustStoreFile truststore file (nullable)
	 */
	public HttpClientBuilder setTrustStore(@Nullable File trustStoreFile) throws IOException {
		// The file is opened when this setter runs, not when build() runs.
		trustStoreInputStream = convertKeyStoreFileToInputStream(trustStoreFile);
		return this;
	}

	/**
	 * Optional HTTP truststore in form of a path resource (see {@link #setTrustStore(InputStream)} and
	 * {@link #setTrustStore(File)}).
	 *
	 * @param trustStorePath truststore path (nullable)
	 */
	public HttpClientBuilder setTrustStore(@Nullable String trustStorePath) throws IOException {
		trustStoreInputStream = convertKeyStorePathToInputStream(trustStorePath);
		return this;
	}

	/**
	 * Optional HTTP truststore type (see {@link #setTrustStore(InputStream)},
	 * {@link #setTrustStore(File)} and
	 * {@link #setTrustStore(String)}).
	 *
	 * @param newTrustStoreType truststore type (nullable)
	 */
	public HttpClientBuilder setTrustStoreType(@Nullable String newTrustStoreType) {
		trustStoreType = newTrustStoreType;
		return this;
	}

	/**
	 * Optional HTTP truststore password  (see {@link #setTrustStore(InputStream)},
	 * {@link #setTrustStore(File)}, {@link #setTrustStore(String)} and
	 * {@link #setTrustStoreType(String)}).
	 *
	 * @param newTrustStorePassword truststore password (nullable)
	 */
	public HttpClientBuilder setTrustStorePassword(@Nullable String newTrustStorePassword) {
		trustStorePassword = newTrustStorePassword;
		return this;
	}

	/**
	 * Optional HTTP keystore in form of an input stream (see {@link #setKeyStore(File)} and
	 * {@link #setKeyStore(String)}).
	 *
	 * @param newKeyStoreInputStream keystore input stream (nullable)
	 */
	public HttpClientBuilder setKeyStore(@Nullable InputStream newKeyStoreInputStream) {
		keyStoreInputStream = newKeyStoreInputStream;
		return this;
	}

	/**
	 * Optional HTTP keystore in form of a file (see {@link #setKeyStore(InputStream)} and
	 * {@link #setKeyStore(String)}).
	 *
	 * @param keyStoreFile keystore file (nullable)
	 */
	public HttpClientBuilder setKeyStore(@Nullable File keyStoreFile) throws IOException {
		keyStoreInputStream = convertKeyStoreFileToInputStream(keyStoreFile);
		return this;
	}

	/**
	 * Optional HTTP keystore in form of a path resource (see {@link #setKeyStore(InputStream)} and
	 * {@link #setKeyStore(File)}).
	 *
	 * @param keyStorePath keystore path (nullable)
	 */
	public HttpClientBuilder setKeyStore(@Nullable String keyStorePath) throws IOException {
		keyStoreInputStream = convertKeyStorePathToInputStream(keyStorePath);
		return this;
	}

	/**
	 * Optional HTTP keystore type (see {@link #setKeyStore(InputStream)}, {@link #setKeyStore(File)} and
	 * {@link #setKeyStore(String)}).
	 *
	 * @param newKeyStoreType keystore type (nullable)
	 */
	public HttpClientBuilder setKeyStoreType(@Nullable String newKeyStoreType) {
		keyStoreType = newKeyStoreType;
		return this;
	}

	/**
	 * Optional HTTP keystore password  (see {@link #setKeyStore(InputStream)}, {@link #setKeyStore(File)},
	 * {@link #setKeyStore(String)} and {@link #setKeyStoreType(String)}).
	 *
	 * @param newKeyStorePassword keystore password (nullable)
	 */
	public HttpClientBuilder setKeyStorePassword(@Nullable String newKeyStorePassword) {
		keyStorePassword = newKeyStorePassword;
		return this;
	}

	/**
	 * Optional HTTP private key password (see {@link #setKeyStore(InputStream)}, {@link #setKeyStore(File)},
	 * {@link #setKeyStore(String)} and {@link #setKeyStoreType(String)}).
	 *
	 * @param newPrivateKeyPassword a password to recover keys from the keystore (nullable)
	 */
	public HttpClientBuilder setPrivateKeyPassword(@Nullable String newPrivateKeyPassword) {
		privateKeyPassword = newPrivateKeyPassword;
		return this;
	}

	/**
	 * Whether TLS connections would only allow certs trusted by the configured truststore.
	 *<br>
	 * Defaults to {@code true}.
	 */
	public HttpClientBuilder setAllowOnlyTrustedCerts(boolean newAllowTrustedCertsOnly) {
		allowTrustedCertsOnly = newAllowTrustedCertsOnly;
		return this;
	}

	/**
	 * Whether TLS connections would verify host names.
	 *<br>
	 * Defaults to {@code true}.
	 */
	public HttpClientBuilder setVerifyHostnames(boolean newVerifyHostnames) {
		verifyHostnames = newVerifyHostnames;
		return this;
	}

	/**
	 * The connect timeout. A value of {@code null} or a non-positive value falls back to {@link #DEFAULT_TIMEOUT}.
	 *<br>
	 * Defaults to {@link #DEFAULT_TIMEOUT}.
	 */
	public HttpClientBuilder setConnectTimeout(@Nullable Duration newConnectTimeout) {
		// Example: Duration.ZERO or Duration.ofSeconds(-5) both become 60s.
		connectTimeout =
				newConnectTimeout == null || !newConnectTimeout.isPositive() ? DEFAULT_TIMEOUT :
						newConnectTimeout;
		return this;
	}

	/**
	 * The read timeout. A value of {@code null} or a non-positive value means the connect timeout is used.
	 *<br>
	 * Defaults to the connectTimeout.
	 */
	public HttpClientBuilder setReadTimeout(@Nullable Duration newReadTimeout) {
		// Null is stored so that applyConnectionManagerWithTimeouts falls back to the connect
		// timeout.
		readTimeout = newReadTimeout == null || !newReadTimeout.isPositive() ? null : newReadTimeout;
		return this;
	}

	/**
	 * Optional HTTP BASIC Authentication username.
	 *
	 * @param username BASIC auth username
	 */
	public HttpClientBuilder setBasicAuthUsername(String username) {
		basicAuthUsername = username;
		return this;
	}

	/**
	 * Optional HTTP bearer token.
	 *
	 * @param bearerToken bearer token
	 */
	public HttpClientBuilder setBearerToken(String bearerToken) {
		this.bearerToken = bearerToken;
		return this;
	}

	/**
	 * Optional HTTP BASIC Authentication password (see {@link #setBasicAuthUsername(String)}).
	 *
	 * @param password BASIC auth password
	 */
	public HttpClientBuilder setBasicAuthPassword(String password) {
		basicAuthPassword = password;
		return this;
	}

	public HttpClientBuilder setRedirectsEnabled(boolean enabled) {
		redirectsEnabled = enabled;
		return this;
	}

	private static Optional<Header> createCorrelationIdHeader(final String headerName) {
		// The id is looked up each time a request is sent, so every request carries the value
		// current at that moment. With no id, no header is added.
		return ELoggerFactory.getLogContext().getAsString("CORRELATION_ID")
				.map(correlationId -> new BasicHeader(headerName, correlationId));
	}

	private static HttpRequestInterceptor correlationIdHeaderRequestInterceptor(Optional<String> headerName) {
		return (request, entity, context) -> headerName.flatMap(HttpClientBuilder::createCorrelationIdHeader)
				.ifPresent(request::addHeader);
	}

	private HttpRequestInterceptor bearerTokenRequestInterceptor() {
		// The lambda reads the field on every request, so a later setBearerToken call changes
		// clients already built. setHeader replaces any Authorization header already on the
		// request.
		return (request, entity, context) -> request.setHeader("Authorization", "Bearer " + bearerToken);
	}
}
