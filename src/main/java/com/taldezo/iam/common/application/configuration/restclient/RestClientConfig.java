/*
 * Holds the settings for an HTTPS REST client and turns them into a ready RestClient once
 * configuration is activated. The plugin configuration framework fills the annotated fields, or
 * the Lombok builder and constructors do. The Groups sequence sets the order in which the property
 * groups are shown. When the AfterConfigActivation hook runs, the fields go to a JerseyRestClient
 * builder, and the static header service and proxy settings are created only when configured. The
 * client is then read through the getter. Callers should read it after the hook has run, because
 * the hook is the only method here that assigns it.
 */
package com.taldezo.iam.common.application.configuration.restclient;

import com.taldezo.iam.common.infrastructure.restclient.JerseyRestClient;
import com.taldezo.iam.common.infrastructure.restclient.RequestEntityProcessing;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestClientProxySettings;
import com.taldezo.iam.common.infrastructure.restclient.RestClientRetryPolicy;
import com.taldezo.iam.common.infrastructure.restclient.StaticRestRequestHeaderService;
import com.taldezo.iam.core.application.configuration.basicauth.BasicAuthCredentialsConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.List;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(
        displayName = "REST Client Config",
        description = "Configures an HTTPS REST client. Can be used to issue REST calls from Airlock IAM to REST servers."
                + "<p>Note that this REST client does <em>not</em> support cookies.</p>"
)
@Groups(
        groupSequence = {"Basic Settings", RestClientConfig.PROXY_SETTINGS,
                RestClientConfig.STATIC_REQUEST_HEADER_SETTINGS, "Advanced Settings"},
        openGroups = "Basic Settings"
)
public class RestClientConfig {

	// Group names used both in the Groups sequence on the class and in the GroupProperty
	// annotations. One constant keeps both spellings identical. The basic and advanced groups
	// repeat their names as literals, which must match exactly.
	static final String PROXY_SETTINGS = "Proxy Settings";
	static final String STATIC_REQUEST_HEADER_SETTINGS = "Static Request Header Settings";

	// Handed to the client builder unchanged; how the list is walked on retry is decided by the
	// client together with the retry policy.
	@StringListProperty(
			optional = false,
			displayName = "Server URLs",
			description = "The REST server addresses. These have to be specified without a trailing slash.",
			exampleElements = "https://my.company.com:8443")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private List<String> serverUrls;

	@PluginProperty(
			optional = false,
			description = "The retry policy used to decide if a REST request should be repeated (using the next server URL in the list) "
					+ "depending on its outcome (response or exception).")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private RestClientRetryPolicy retryPolicy;

	// Converted with Duration.ofMillis in afterConfigActivation and used for both connecting and
	// reading. For example, the default 10000 becomes a 10-second Duration. Zero is passed on as a
	// zero Duration, and the client decides what that means.
	@IntegerProperty(
			optional = true,
			displayName = "Connect/Read Timeout [ms]",
			description = "The timeout (in milliseconds) for connection establishment and response receiving when issuing a request to a server."
					+ " A value of zero is interpreted as 30 seconds.",
			defaultValue = 10000,
			exampleValues = {0, 1000, 10000},
			minValue = 0)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private int timeout;

	// The 1 to 1000 bounds come only from the annotation; afterConfigActivation passes the int
	// through without checking it.
	@IntegerProperty(
			optional = true,
			description = "The maximum size of the connection pool.",
			defaultValue = 50,
			exampleValues = {1, 10, 50, 100, 200},
			minValue = 1,
			maxValue = 1000)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private int connectionPoolMaxSize;

	// Passed to the client together with trustStorePassword. When the path is not configured, the
	// builder receives null here.
	@FileProperty(
			optional = true,
			isFile = true,
			description = "The keystore containing the web server certificate."
					+ " These certificates are trusted when establishing mutual SSL connections for HTTPS REST calls.",
			exampleValues = {"truststore.jks", "/etc/airlock/truststore.jks"},
			assureExistence = true,
			assureReadable = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private File trustStorePath;

	@StringProperty(
			optional = true,
			isSensitive = true,
			description = "The password used to check the integrity of the truststore, or to unlock the truststore.")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String trustStorePassword;

	@FileProperty(
			optional = true,
			isFile = true,
			description = "The keystore containing a client certificate (including a private key) for Airlock IAM."
					+ " The client certificate is used to establish mutual SSL connections for HTTPS REST calls.",
			exampleValues = {"keystore.jks", "/etc/airlock/keystore.jks"},
			assureExistence = true,
			assureReadable = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private File keyStorePath;

	// Passed alongside keyStorePath. Nothing in afterConfigActivation checks that both or neither
	// are set, so the pairing rule is left to the client.
	@StringProperty(
			optional = true,
			isSensitive = true,
			description = "The password used to check the integrity of the keystore, or to unlock the keystore. "
					+ "Must be provided in case the keystore is configured.")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String keyStorePassword;

	// Passed through as is, so the builder receives null when no credentials are configured.
	@PluginProperty(
			optional = true,
			description = "The credentials for HTTP Basic Authentication. "
					+ "If configured, the Basic Authentication header is sent along with each REST call. "
					+ "If not configured, no Basic Authentication header is sent.")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private BasicAuthCredentialsConfig basicAuthCredentials;

	// The defaultValue string must equal a RequestEntityProcessing constant name, here CHUNKED,
	// for the default to resolve.
	@EnumProperty(
			optional = true,
			description = "This property specifies how the entity is serialized to the output stream; "
					+ "if buffering is used or the entity is streamed in chunked encoding. "
					+ "<p>The options are:<br>" +
					"<ul><li><b>BUFFERED</b>: the entity will be buffered and the content length will be sent in the Content-Length header.</li>" +
					"<li><b>CHUNKED</b>: chunked encoding will be used and the entity will be streamed.</li></ul></p>",
			defaultValue = "CHUNKED")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private RequestEntityProcessing requestEntityProcessing;

	// Converted to a Duration the same way as timeout; the default 10000 becomes 10 seconds and 0
	// becomes Duration.ZERO.
	@IntegerProperty(
			optional = true,
			displayName = "Connection Manager Timeout [ms]",
			description = "The timeout (in milliseconds) to wait for connection from the connection manager/pool (http.connection-manager.timeout)."
					+ " Setting this value to 0 disables the timeout and the thread would be blocked by waiting indefinitely for a new connection"
					+ " until one gets released back to the pool.",
			defaultValue = 10000,
			exampleValues = {0, 1000, 10000},
			minValue = 0)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int connectionManagerTimeout;

	// Only a null value skips the proxy in afterConfigActivation. Any other value goes through
	// URI.create, which throws IllegalArgumentException on text that is not valid URI syntax, so
	// activation then fails.
	@StringProperty(
			displayName = "Proxy URI",
			description = "URI of a HTTP proxy the connector should use. If the port component of the URI is absent"
					+ " then a default port of 8080 is assumed. If this property is left empty then no proxy will be utilized.",
			optional = true,
			exampleValues = "proxy.company.com")
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	private String proxyUri;

	// Used only together with a non-null proxyUri. Without one, the login user and password are
	// never passed to the client.
	@StringProperty(
			description = "Username for the proxy if proxy authentication is used.",
			optional = true)
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	private String proxyLoginUser;

	@StringProperty(
			description = "Password for the proxy if proxy authentication is used.",
			optional = true,
			isSensitive = true)
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	private String proxyLoginPassword;

	// An empty list yields no header service in afterConfigActivation. In that case the strategy
	// below never reaches the client.
	@PluginListProperty(
			displayName = "Static REST Request Headers",
			description = "A list of static request headers added to each request made with this REST Client.",
			optional = true)
	@GroupProperty(groupIdentifier = STATIC_REQUEST_HEADER_SETTINGS)
	private List<StaticRestRequestHeaderConfig> staticRestRequestHeaders;

	// The defaultValue must match a StaticHeaderStrategy constant name. The value reaches the
	// client only wrapped in a StaticRestRequestHeaderService.
	@EnumProperty(
			optional = true,
			displayName = "Static REST Request Header Strategy",
			description = "This property specifies the behaviour when the request already contains a header for a configured header name."
					+ " If no static request headers are configured, this property has no impact. "
					+ "<p>The options are:<br>" +
					"<ul><li><b>OVERWRITE_EXISTING</b>: if there is already a value for the configured header name it is overwritten with the configured value.</li>" +
					"<li><b>KEEP_ORIGINAL</b>: the already existing header value is kept and the configured value is ignored.</li></ul></p>",
			defaultValue = "OVERWRITE_EXISTING")
	@GroupProperty(groupIdentifier = STATIC_REQUEST_HEADER_SETTINGS)
	private StaticHeaderStrategy staticRestRequestHeaderStrategy;

	// Besides afterConfigActivation, only the Lombok builder and all-args constructor can set this
	// field. So an instance made without it returns null here until activation.
	@Getter
	private RestClient restClient;

	// Builds the client in one builder chain. The two ternaries pass null for optional parts
	// instead of building objects from absent values; for example, a missing proxyUri is never
	// handed to URI.create, which would throw NullPointerException on null.
	@AfterConfigActivation
	void afterConfigActivation() {
		restClient = JerseyRestClient.builder()
				.serverUrls(serverUrls)
				.retryPolicy(retryPolicy)
				.timeout(Duration.ofMillis(timeout))
				.connectionPoolMaxSize(connectionPoolMaxSize)
				.keyStorePath(keyStorePath)
				.keyStorePassword(keyStorePassword)
				.trustStorePath(trustStorePath)
				.trustStorePassword(trustStorePassword)
				.basicAuthCredentials(basicAuthCredentials)
				.staticRestRequestHeaderService(staticRestRequestHeaders.isEmpty()
						? null : new StaticRestRequestHeaderService(staticRestRequestHeaders, staticRestRequestHeaderStrategy))
				.proxySettings(proxyUri == null
						? null : new RestClientProxySettings(URI.create(proxyUri), proxyLoginUser, proxyLoginPassword))
				.requestEntityProcessing(requestEntityProcessing)
				.connectionManagerTimeout(Duration.ofMillis(connectionManagerTimeout))
				.build();
	}

	// Chooses what StaticRestRequestHeaderService does when a request already has a header with
	// the configured name. The constant names must stay in sync with the defaultValue string on
	// the strategy property.
	public enum StaticHeaderStrategy {
		KEEP_ORIGINAL,
		OVERWRITE_EXISTING
	}
}
