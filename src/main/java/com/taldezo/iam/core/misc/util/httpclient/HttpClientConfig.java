/*
 * Holds the configurable settings for an outbound HTTP client and turns them into an
 * HttpClientBuilder. The settings cover timeouts, basic auth, bearer token, TLS trust, proxy, user
 * agent and correlation header. getHttpClientBuilder is the one place where the fields are copied
 * into the builder, and createHttpClient, httpClientSupplier and createHttpClientForDomainClasses
 * all go through it, so a new setting must be wired in there to reach every kind of client. A
 * static validator checks, across two properties, that credentials exist when preemptive basic
 * auth is enabled. Lombok generates a builder, an all-args constructor and a no-args constructor.
 */
package com.taldezo.iam.core.misc.util.httpclient;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.application.configuration.basicauth.BasicAuthCredentialsConfig;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;

@Plugin(displayName = "HTTP Client Config",
		description = "A HTTP client for HTTP and HTTPS connections."
)
@Groups(
		openGroups = {"Basic Settings"},
		groupSequence = {"Basic Settings", HttpClientConfig.PROXY_SETTINGS, "Security Settings", "Advanced Settings"}
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class HttpClientConfig {

	// The HTML markup is part of the description value itself.
	public static final String VERIFY_HOSTNAMES_DESC = "<p>Enables hostname verification, i.e. the actual hostname must be" +
			" the same as in the server certificate.</p>\n" +
			"<p><b>Security warning:</b> Not verifying the hostname may allow connections to adversarial hosts,\n" +
			"e.g. if they employ DNS spoofing. Only disable this property for testing and integration setups.</p>";
	public static final String ONLY_TRUSTED_CERTIFICATES_DESC = "<p>Only allow connections to servers whose certificate is trusted.\n" +
			"See documentation of property \"Trust Store Path\" for more information about what certificates are trusted.</p>\n" +
			"<p><b>Security warning:</b> Trusting all certificates allows connections to adversarial hosts.\n" +
			"Only disable this property for testing and integration setups.</p>";
	// Used together with TRUSTSTORE_DISABLING_INFO, which is appended to it in the trustStorePath
	// annotation.
	public static final String TRUSTSTORE_PATH_DESC = "Keystore file name containing trusted certificate issuers (and trusted certificates).\n" +
			"<p>If this property is <em>not defined</em> the following certificate issuers are trusted:\n" +
			"<ul>\n" +
			" <li>The list of issuers known to the Java VM if the system property \"javax.net.ssl.trustStore\" is not defined.</li>\n" +
			" <li>The list of issuers in a keystore referenced by system property \"javax.net.ssl.trustStore\" if defined in instance.properties using iam.java.opts</li>\n" +
			"</ul></p>\n" +
			"<p>If this property <em>is defined</em> then the following certificate issuers are trusted:\n" +
			"<ul>\n" +
			" <li>The list of issuers in the referenced truststore file and no others.</li>\n" +
			"</ul></p>";
	public static final String TRUSTSTORE_DISABLING_INFO = "<p>This property is only relevant if the property \"Allow Only Trusted Certs\" is enabled.</p>";

	// Package-private so that the class-level @Groups and the proxy property annotations share a
	// single value.
	static final String PROXY_SETTINGS = "Proxy Settings";
	private static final String BASIC_AUTH_CREDENTIALS_DISPLAY_NAME = "Basic Auth Credentials";
	private static final String PREEMPTIVE_BASIC_AUTH_DISPLAY_NAME = "Preemptive Basic Auth";
	// These are used only as annotation attributes: an example value and an inclusive port range
	// of 0 to 65535.
	private static final int DEFAULT_PROXY_PORT = 8080;
	private static final int MAX_PROXY_PORT = 65535;
	private static final int MIN_PROXY_PORT = 0;

	// Passed unchanged to the builder as Duration.ofSeconds, so 30 becomes a 30-second Duration.
	// minValue 0 admits zero, and how zero is treated is left to HttpClientBuilder.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@IntegerProperty(displayName = "Connect Timeout [s]",
			description = "The connection and read timeout in seconds. A timeout value of zero is interpreted as 60 seconds.",
			exampleValues = {5, 10},
			optional = true,
			minValue = 0,
			defaultValue = 30
	)
	private int connectTimeout;
	// Unlike connectTimeout, minValue 1 rules out zero here, and the value is converted with
	// Duration.ofSeconds in the same way.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@IntegerProperty(displayName = "Read Timeout [s]",
			description = "The read timeout in seconds.\n" +
					"This property defines the time the client is waiting for an answer on an already established connection.",
			exampleValues = {5, 10},
			optional = true,
			minValue = 1,
			defaultValue = 60
	)
	private int readTimeout;
	// When this is null, getHttpClientBuilder skips every basic auth setter, including the
	// preemptive flag.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			displayName = BASIC_AUTH_CREDENTIALS_DISPLAY_NAME,
			description = "The credentials for HTTP Basic Authentication. If configured, a Basic Authentication header is sent with\n" +
					"each request. Note that the Basic Authentication header is not sent preemptively, it is expected that the server\n" +
					"requests it by replying with a 401 status code and a \"WWW-Authenticate: Basic\" header to unauthenticated requests.",
			optional = true
	)
	private BasicAuthCredentialsConfig basicAuthCredentials;

	// Must equal the field name exactly, because the validator looks the property up by this
	// string; renaming the field without this constant breaks that lookup.
	private static final String BASIC_AUTH_CREDENTIALS_FIELD = "basicAuthCredentials";


	// Only reaches the builder when basicAuthCredentials is non-null. Enabling it without
	// credentials is rejected by checkPreemptiveBasicAuthConfiguration.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@BooleanProperty(
			displayName = PREEMPTIVE_BASIC_AUTH_DISPLAY_NAME,
			description = "Whether the HTTP client should perform preemptive basic authentication. If set to <code>true</code>, the HTTP Client will " +
					"automatically add the <code>Authorization</code> header to the HTTP request. " +
					"If set to <code>false</code>, the HTTP client will only send the <code>Authorization</code> header when it receices " +
					"an unauthorized response from the server. " +
					"Setting this property only has an impact if the property " + BASIC_AUTH_CREDENTIALS_DISPLAY_NAME + " is set.",
			defaultValue = "false",
			optional = true
	)
	private boolean preemptiveBasicAuth;
	// Must match the boolean field name for the same reason as BASIC_AUTH_CREDENTIALS_FIELD.
	private static final String PREEMPTIVE_BASIC_AUTH_FIELD = "preemptiveBasicAuth";


	// Forwarded whenever it is non-null, independently of basic auth, so both may be configured at
	// the same time.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@StringProperty(
			description = "The Bearer Token to send with each request.",
			optional = true,
			isSensitive = true
	)
	private String bearerToken;
	// Holds the name of the bearerToken field as a string.
	public static final String BEARER_TOKEN_FIELD_FIELD = "bearerToken";


	@GroupProperty(groupIdentifier = "Security Settings")
	@BooleanProperty(
			description = VERIFY_HOSTNAMES_DESC,
			optional = true,
			defaultValue = "true"
	)
	private boolean verifyServerHostname;
	@GroupProperty(groupIdentifier = "Security Settings")
	@BooleanProperty(
			description = ONLY_TRUSTED_CERTIFICATES_DESC,
			optional = true,
			defaultValue = "true"
	)
	private boolean allowOnlyTrustedCerts;
	// The annotation flags ask for an existing, readable regular file. The value may be null and
	// is passed to the builder as it is.
	@GroupProperty(groupIdentifier = "Security Settings")
	@FileProperty(
			description = TRUSTSTORE_PATH_DESC + TRUSTSTORE_DISABLING_INFO,
			optional = true,
			assureExistence = true,
			assureReadable = true,
			isFile = true,
			exampleValues = {"truststore.jks", "/etc/airlock/truststore.jks"}
	)
	private File trustStorePath;
	// A null value falls back to JKS in getHttpClientBuilder, which matches the annotation
	// default.
	@GroupProperty(groupIdentifier = "Security Settings")
	@EnumProperty(
			description = "Identifies the type of the keystore.",
			defaultValue = "JKS",
			optional = true
	)
	private TrustStoreType trustStoreType;
	@GroupProperty(groupIdentifier = "Security Settings")
	@StringProperty(
			description = "The password used to check the integrity of the trust store, or to unlock the trust store.\n" +
					"<p>The password must be provided if a trust store is specified.</p>",
			optional = true,
			isSensitive = true
	)
	private String trustStorePassword;

	// Forwarded as is, and may be null.
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	@StringProperty(
			description = "The hostname of the HTTP proxy server (if any).",
			exampleValues = "proxy.company.com",
			optional = true
	)
	private String proxyHost;
	// Declared as Integer rather than int, so an unset port stays null instead of becoming 0 when
	// the object is made through the Lombok builder.
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	@IntegerProperty(
			description = "The port of the HTTP proxy server (if any).",
			exampleValues = DEFAULT_PROXY_PORT,
			optional = true,
			minValue = MIN_PROXY_PORT,
			maxValue = MAX_PROXY_PORT
	)
	private Integer proxyPort;
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	@StringProperty(
			description = "Username for the HTTP proxy if proxy authentication is used.",
			exampleValues = "proxyLogin",
			optional = true
	)
	private String proxyLoginUser;
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	@StringProperty(
			description = "Password for the HTTP proxy if proxy authentication is used.",
			optional = true,
			isSensitive = true
	)
	private String proxyLoginPassword;

	// Forwarded unchanged, and may be null or empty.
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@StringProperty(
			description = "A HTTP client sends a userAgent header with each request to identify the client software. " +
					"If no value or an empty value is specified, \"Apache-HttpClient/4.1 (java 1.5)\" is used as user agent. " +
					"This value allows to overwrite the default user agent.",
			optional = true,
			suggestedValues = {
					// IE 11 for Windows 7 64bit
					"Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko",

					// FF for Mac OS X 10.10
					"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:36.0) Gecko/20100101 Firefox/36.0",

					// Chrome for Mac OS X 10.10.2
					"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.76 Safari/537.36",
			}
	)
	private String userAgent;


	// validationRegex limits names to letters, digits, underscore and hyphen, so for example
	// X-Correlation-ID passes and a name containing a space fails.
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@StringProperty(
			displayName = "Correlation ID Header Name",
			description = "<p>When configured, all requests sent contain a header with the correlation ID with the configured name.\n" +
					"If no value or an empty value is specified, the correlation ID header is not sent.</p>\n" +
					"<p>If the correlation ID is not defined, the correlation ID header is not included in sent requests.</p>\n",
			optional = true,
			suggestedValues = {"X-Correlation-ID"},
			validationRegex = "[a-zA-Z0-9_-]+"
	)
	private String correlationIdHeaderName;

	// Builds a fresh builder and client on every call. The client is not kept here, so closing it
	// is up to the caller.
	public CloseableHttpClient createHttpClient() throws GeneralSecurityException, IOException {
		return getHttpClientBuilder().build();
	}

	// Client creation is deferred until get, and each get builds a new client. Supplier.get cannot
	// throw checked exceptions, so IOException and GeneralSecurityException are wrapped in
	// FailureException.
	public Supplier<CloseableHttpClient> httpClientSupplier() {
		return () -> {
			try {
				return createHttpClient();
			} catch (IOException | GeneralSecurityException e) {
				throw new FailureException(e);
			}
		};
	}

	/**
	 * Creates an {@link HttpClient} for use by the domain classes.
	 */
	public HttpClient createHttpClientForDomainClasses() throws GeneralSecurityException, IOException {
		// Uses the same builder settings as createHttpClient but returns the domain HttpClient
		// type through buildHttpClient.
		return getHttpClientBuilder().buildHttpClient();
	}

	/**
	 * Creates an {@link HttpClientContext} with an attached CookieStore.
	 * The CookieStore is used to store cookies between requests.
	 */
	public HttpClientContext createHttpContextWithCookieStore() {
		// Each call creates a new context with its own empty store, so cookies are shared only by
		// requests that reuse the same context instance.
		HttpClientContext httpContext = HttpClientContext.create();
		CookieStore cookieStore = new BasicCookieStore();
		httpContext.setCookieStore(cookieStore);
		return httpContext;
	}

	// Copies every field into a new builder on each call. The enum is passed by its name, and the
	// timeouts are converted from seconds to Durations.
	public HttpClientBuilder getHttpClientBuilder() throws IOException {
		HttpClientBuilder httpClientBuilder = new HttpClientBuilder()
				.setProxyHost(proxyHost)
				.setProxyPort(proxyPort)
				.setProxyUser(proxyLoginUser)
				.setProxyPassword(proxyLoginPassword)
				.setTrustStore(trustStorePath)
				.setTrustStoreType(trustStoreType != null ? trustStoreType.name() : TrustStoreType.JKS.name())
				.setTrustStorePassword(trustStorePassword)
				.setAllowOnlyTrustedCerts(allowOnlyTrustedCerts)
				.setVerifyHostnames(verifyServerHostname)
				.setConnectTimeout(Duration.ofSeconds(connectTimeout))
				.setReadTimeout(Duration.ofSeconds(readTimeout))
				.setUserAgent(userAgent)
				.setCorrelationIdHeaderName(correlationIdHeaderName);
		// All three auth values are set together or not at all. For example, preemptiveBasicAuth
		// true with null credentials leaves the builder without any basic auth.
		if (basicAuthCredentials != null) {
			httpClientBuilder
					.setPreemptiveAuth(preemptiveBasicAuth)
					.setBasicAuthUsername(basicAuthCredentials.getUsername())
					.setBasicAuthPassword(basicAuthCredentials.getPassword());
		}
		// Checked separately from basic auth, so a bearer token is added whether or not
		// credentials exist.
		if (bearerToken != null) {
			httpClientBuilder.setBearerToken(bearerToken);
		}
		return httpClientBuilder;
	}

	// Reads effective values through env and context rather than reading fields. It returns early
	// when preemptive auth is off, so missing credentials are fine in that case. With preemptive
	// auth on and no credentials, it throws a PropertyConstraintViolationException tied to the
	// credentials property.
	@ConfigurationValidator
	public static void checkPreemptiveBasicAuthConfiguration(PluginConfiguration conf, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		boolean preemptiveAuth = BooleanPropertyValueReader.effectiveBooleanPropertyValue(conf, PREEMPTIVE_BASIC_AUTH_FIELD, env, context);
		if (!preemptiveAuth) {
			return;
		}

		PluginConfiguration value = PluginPropertyValueReader.effectivePluginPropertyValue(conf, BASIC_AUTH_CREDENTIALS_FIELD, env, context);
		if (value == null) {
			throw new PropertyConstraintViolationException(BASIC_AUTH_CREDENTIALS_FIELD, conf, env, context, "Basic Auth Credentials need to be configured when Preemptive Basic Auth is enabled.");
		}
	}

	// Passed to the builder as name() strings, so the constant names are the keystore type
	// strings. The annotation default "JKS" must also remain a constant name.
	public enum TrustStoreType {JKS, PKCS12}
}
