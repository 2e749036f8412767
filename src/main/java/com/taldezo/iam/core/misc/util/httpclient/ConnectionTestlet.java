/*
 * Provides two reachability probes for testlets: a plain TCP connect, and an HTTPS GET whose
 * success shows that the TLS handshake went through. The URL form of checkTcp parses the URL,
 * fills in a missing port from the scheme default and hands host and port to the socket overload.
 * checkSSL reads truststore, proxy, timeout and verification settings from the plugin
 * configuration and passes them to executeHttpsGetRequest. That method builds a one-shot client
 * with HttpClientBuilder, sends one GET and turns each kind of failure into a FAILED
 * TestletResult. The only shared state is constant messages and one logger.
 */
package com.taldezo.iam.core.misc.util.httpclient;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.UnrecoverableKeyException;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpResponse;

/**
 * Base class for testlets testing HTTP(S) connections.
 */
public abstract class ConnectionTestlet implements Testlet {
	public static final String TCP_TESTLET_TOOLTIP = "Test TCP connection";
	public static final String SSL_TESTLET_TOOLTIP = "Test SSL handshake";
	protected static final String SSL_TESTLET_TITLE = "SSL Handshake Testlet";
	protected static final String TCP_TESTLET_TITLE = "TCP Connection Testlet";
	protected static final String SSL_HANDSHAKE_SUCCESSFUL = "SSL handshake successful.";
	protected static final String SSL_HANDSHAKE_FAILED = "Error while executing SSL handshake.";
	/**
	 * Used as a prefix; checkTcp appends "host:port" so the message names the endpoint that did
	 * not answer in time.
	 */
	protected static final String CONNECTION_TIMEOUT = "Connection timed out. Could not reach host: ";
	protected static final String HOST_IS_UNKNOWN = "Host is unknown.";
	protected static final String TRUSTSTORE_ERROR = "Keystore was tampered with or password is incorrect.";
	protected static final String EXCEPTION_SSL_HANDSHAKE_TESTLET = "Exception while executing SSL handshake testlet.";
	private static final String SUPPORTED_PROTOCOL = "https";
	private static final String TCP_CONNECTION_ESTABLISHED = "TCP connection established.";
	private static final String NO_VALID_URL = "No valid URL.";
	/**
	 * The rejected scheme is appended, so an http URL yields this text followed by "http".
	 */
	private static final String NO_SSL_POSSIBLE_WITH_PROTOCOL = "Protocol must be HTTPS to test for SSL handshake with this plugin. Got protocol: ";
	private static final String EXCEPTION_TCP_TESTLET = "Exception while executing TCP connection testlet.";
	private static final ELogger LOG = ELoggerFactory.getLogger(ConnectionTestlet.class);

	/**
	 * Connects a TCP socket connection to the host URL.
	 *
	 * @param hostUrl        of the host this TestLet is about to test.
	 * @param connectTimeout connect timeout.
	 * @return info about the test result
	 */
	protected static TestletResult checkTcp(String hostUrl, Duration connectTimeout) {
		// A null URL fails like a malformed one, with the same NO_VALID_URL message, instead of
		// reaching URI.create.
		if (hostUrl == null) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, EXCEPTION_TCP_TESTLET);
			return new TestletResult(TestletResult.TestResult.FAILED, TCP_TESTLET_TITLE, NO_VALID_URL);
		}
		try {
			URL url = URI.create(hostUrl).toURL();
			// if port is not explicitly set, use default port
			int inputPort = url.getPort();
			// URL.getPort returns -1 when the port is absent, so an https URL without a port is
			// probed on 443 and an http one on 80.
			int port = inputPort == -1 ? url.getDefaultPort() : inputPort;
			return checkTcp(url.getHost(), port, connectTimeout);
		} catch (MalformedURLException | IllegalArgumentException e) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, EXCEPTION_TCP_TESTLET, e);
			return new TestletResult(TestletResult.TestResult.FAILED, TCP_TESTLET_TITLE, NO_VALID_URL);
		}
	}

	/**
	 * Connects a TCP socket connection to the host and port.
	 *
	 * @param host           Host address or host name.
	 * @param port           Port to connect to.
	 * @param connectTimeout connect timeout.
	 * @return info about the test result
	 */
	protected static TestletResult checkTcp(String host, int port, Duration connectTimeout) {	
		try (Socket socket = new Socket()) {
			// The Duration is cut to whole milliseconds for Socket.connect, so 5 seconds becomes
			// 5000 ms; success only means the connect completed, because try-with-resources closes
			// the socket right away.
			socket.connect(new InetSocketAddress(host, port), (int) connectTimeout.toMillis());
			return new TestletResult(TestletResult.TestResult.SUCCESSFUL, TCP_TESTLET_TITLE, TCP_CONNECTION_ESTABLISHED);
		} catch (SocketTimeoutException e) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, EXCEPTION_TCP_TESTLET, e);
			return new TestletResult(TestletResult.TestResult.FAILED, TCP_TESTLET_TITLE, CONNECTION_TIMEOUT + host + ":" + port);
		} catch (IOException e) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, EXCEPTION_TCP_TESTLET, e);
			return new TestletResult(TestletResult.TestResult.FAILED, TCP_TESTLET_TITLE, "No connection to host: " + host + ":" + port + " possible");
		}
	}

	protected TestletResult checkSSL(PluginConfiguration configuration, ConfigurationEnvironment environment, ConfigurationContext configContext, String hostUrl) throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		// Each reader may throw the declared property exceptions, and these propagate to the
		// caller rather than becoming a FAILED result.
		final String trustStorePathValue = FilePropertyValueReader.effectiveFilePropertyValue(configuration, "trustStorePath", environment, configContext);
		final String trustStoreTypeValue = StringPropertyValueReader.effectiveStringConfigValue(configuration, "trustStoreType", environment, configContext);
		final String trustStorePasswordValue = PasswordPropertyValueReader.effectivePasswordConfigValue(configuration, "trustStorePassword", environment, configContext);
		// Optional host and port to connect to via a proxy
		final String proxyHostValue = StringPropertyValueReader.effectiveStringConfigValue(configuration, "proxyHost", environment, configContext);
		final Integer proxyPortValue = IntegerPropertyValueReader.effectiveIntegerConfigValue(configuration, "proxyPort", environment, configContext);
		final String proxyLoginUserValue = StringPropertyValueReader.effectiveStringConfigValue(configuration, "proxyLoginUser", environment, configContext);
		final String proxyLoginPasswordValue = PasswordPropertyValueReader.effectivePasswordConfigValue(configuration, "proxyLoginPassword", environment, configContext);
		final Integer connectionTimeoutValue = IntegerPropertyValueReader.effectiveIntegerConfigValue(configuration, "connectTimeout", environment, configContext);
		final boolean allowOnlyTrustedCertsValue = BooleanPropertyValueReader.effectiveBooleanPropertyValue(configuration, "allowOnlyTrustedCerts", environment, configContext);
		final boolean verifyServerHostnameValue = BooleanPropertyValueReader.effectiveBooleanPropertyValue(configuration, "verifyServerHostname", environment, configContext);

		// Splitting reading from execution lets subclasses call executeHttpsGetRequest with values
		// from another source.
		return executeHttpsGetRequest(hostUrl, trustStorePathValue, trustStoreTypeValue, trustStorePasswordValue, proxyHostValue, proxyPortValue,
				proxyLoginUserValue, proxyLoginPasswordValue, connectionTimeoutValue, allowOnlyTrustedCertsValue, verifyServerHostnameValue);
	}

	protected TestletResult executeHttpsGetRequest(String hostUrl, String trustStorePathValue, String trustStoreTypeValue, String trustStorePasswordValue, String proxyHostValue, Integer proxyPortValue, String proxyLoginUserValue, String proxyLoginPasswordValue, Integer conncetionTimeoutValue, boolean allowOnlyTrustedCertsValue, boolean verifyServerHostnameValue) {
		if (hostUrl == null) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, EXCEPTION_SSL_HANDSHAKE_TESTLET);
			return new TestletResult(TestletResult.TestResult.FAILED, TCP_TESTLET_TITLE, NO_VALID_URL);
		}
		try {
			final URL url = URI.create(hostUrl).toURL();
			// The scheme match ignores case, so "HTTPS" passes as well.
			if (!url.getProtocol().equalsIgnoreCase(SUPPORTED_PROTOCOL)) {
				return new TestletResult(TestletResult.TestResult.FAILED, SSL_TESTLET_TITLE, NO_SSL_POSSIBLE_WITH_PROTOCOL + url.getProtocol());
			} else {
				final HttpGet getRequest = new HttpGet(hostUrl);

				// Building the client loads the trust material, so keystore errors surface here
				// and fall into the catch blocks below; the client is closed after its one
				// request.
				try (final CloseableHttpClient client = new HttpClientBuilder()
						.setProxyHost(proxyHostValue)
						.setProxyPort(proxyPortValue)
						.setProxyUser(proxyLoginUserValue)
						.setProxyPassword(proxyLoginPasswordValue)
						.setTrustStore(trustStorePathValue)
						.setTrustStoreType(trustStoreTypeValue)
						.setTrustStorePassword(trustStorePasswordValue)
						.setAllowOnlyTrustedCerts(allowOnlyTrustedCertsValue)
						.setVerifyHostnames(verifyServerHostnameValue)
						.setConnectTimeout(Duration.ofSeconds(conncetionTimeoutValue))
						.build()) {
					// The handler keeps only the status code, and only exceptions count as
					// failure, so a 404 or 500 reply still proves the handshake and gives
					// SUCCESSFUL.
					client.execute(getRequest, HttpResponse::getCode);
				}

			}
		} catch (UnknownHostException e) {
			// catch UnknownHostExceptions
			LOG.error(LogTypes.CONFIGURATION_ERROR, EXCEPTION_SSL_HANDSHAKE_TESTLET, e);
			// This catch must stay ahead of the IOException catch, since UnknownHostException is a
			// subclass of it.
			return new TestletResult(TestletResult.TestResult.FAILED, SSL_TESTLET_TITLE, HOST_IS_UNKNOWN);
		} catch (GeneralSecurityException e) {
			// catch other SSL/TLS exceptions
			LOG.error(LogTypes.CONFIGURATION_ERROR, EXCEPTION_SSL_HANDSHAKE_TESTLET, e);
			// Reached for KeyStoreException, CertificateException and similar errors raised while
			// building the client; the exception is passed into the result.
			return new TestletResult(TCP_TESTLET_TITLE, SSL_HANDSHAKE_FAILED, e);
		} catch (IOException e) {
			// The JDK KeyStore.load reports a wrong store password as an IOException caused by
			// UnrecoverableKeyException; this check tells that case apart from network I/O errors.
			if (e.getCause() instanceof UnrecoverableKeyException) {
				LOG.error(LogTypes.CONFIGURATION_ERROR, EXCEPTION_SSL_HANDSHAKE_TESTLET, e);
				return new TestletResult(TestletResult.TestResult.FAILED, SSL_TESTLET_TITLE, TRUSTSTORE_ERROR);
			} else {
				LOG.error(LogTypes.CONFIGURATION_ERROR, EXCEPTION_SSL_HANDSHAKE_TESTLET, e);
				return new TestletResult(TCP_TESTLET_TITLE, SSL_HANDSHAKE_FAILED, e);
			}
		} catch (IllegalArgumentException e) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, EXCEPTION_SSL_HANDSHAKE_TESTLET, e);
			// URI.create or HttpGet may reject the string with IllegalArgumentException, which
			// also lands here.
			return new TestletResult(TestletResult.TestResult.FAILED, SSL_TESTLET_TITLE, NO_VALID_URL);
		}

		// Reached only when the GET returned without throwing.
		return new TestletResult(TestletResult.TestResult.SUCCESSFUL, TCP_TESTLET_TITLE, SSL_HANDSHAKE_SUCCESSFUL);
	}

	protected static boolean isURLPropertyConfigured(PluginConfiguration configuration, ConfigurationEnvironment environment, ConfigurationContext configContext, String key) {
		try {
			// Returns true only for a non-null, non-empty value, so a value of spaces counts as
			// configured; a configuration error gives false instead of propagating.
			return StringUtils.isNotEmpty(StringPropertyValueReader.effectiveStringConfigValue(configuration, key, environment, configContext));
		} catch (PropertyConfigurationException e) {
			return false;
		}
	}

	@Override
	public TestletType getType() {
		// This testlet kind reports a pass/fail TestletResult.
		return TestletType.RESULT;
	}
}
