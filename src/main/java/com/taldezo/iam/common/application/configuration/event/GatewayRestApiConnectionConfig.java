/*
 * Describes a gateway REST API connection as a configurable plugin made of a base URL and an HTTP
 * client configuration, and attaches a connection test to the URL property. The nested testlet
 * reads both properties as effective values and loads the HTTP client plugin. It then sends a POST
 * to session/create under the base URL and, on a 2xx answer, a POST to session/terminate. Loading,
 * security and I/O failures come back as a FAILED result instead of being thrown.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.taldezo.iam.core.misc.util.httpclient.ConnectionTestlet;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet.TestletResult;
import com.taldezo.iam.plugin.api.testlet.Testlet.TestletResult.TestResult;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;

import java.io.IOException;
import java.security.GeneralSecurityException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpResponse;

/**
 * Lombok generates the getters, a builder, a no-argument and an all-argument constructor; the
 * class has no logic of its own outside the nested testlet.
 */
@Plugin(displayName = "Gateway REST API Connection", description = """
		The connection details of an Airlock Gateway REST API. Connecting to the Gateway's REST API requires a valid
		API key which can be obtained from the Gateway's Configuration Center. Each Gateway has its own API key, it
		cannot be used for multiple connections. For security reasons, the gateway user, corresponding to the API token,
		should be configured to have minimal access rights.
		For this feature to work, only the following gateway endpoints need to be accessible.
		<ul>
			<li>/session/create</li>
			<li>/session/terminate</li>
			<li>/system/status/session</li>
		</ul>
		This can be achieved by configuring the user on the gateway similar to this:
		<p><tt>
		user:airlockiam roles:airlock-administrator tenant: password:disabled readPaths:.*</br>
		writePaths:^\\/session\\/(create|terminate)$|^\\/system\\/status\\/sessions\\/.*$\s
		</tt></p>
		Additionally, IAM needs HTTP(S) access to the Gateway's REST API which may not always be the case, depending on the network topology.
		""")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GatewayRestApiConnectionConfig {

	/**
	 * The attached testlet gets the whole plugin configuration, so besides this URL it also reads
	 * the httpClient property.
	 */
	@StringProperty(displayName = GATEWAY_REST_API_URL_DISPLAY_NAME, description = "The base URL of the Airlock Gateway's REST API. It normally is accessible at https://&lt;airlock-gateway&gt;/airlock/rest.\n"
			+ "Firewall rules may have to be adapted accordingly so IAM can connect to this URL.", exampleValues = {
			"https://gateway.mycompany.com/airlock/rest/" }, optional = false)
	@TestletProperty(testletClass = GatewayAdminRestApiConnectionTestlet.class, buttonToolTip = "Test Gateway Connection")
	private String url;
	/**
	 * Holds the same text as the field name url, and the testlet reads the property by this
	 * string, so the two must be changed together.
	 */
	static final String GATEWAY_REST_API_URL_FIELD = "url";
	/**
	 * Shared by the annotation and the testlet's missing-properties message, so the form label and
	 * that message use the same wording.
	 */
	static final String GATEWAY_REST_API_URL_DISPLAY_NAME = "URL";

	/**
	 * Configured as a nested plugin; the testlet loads it through the plugin loader to get a
	 * usable HttpClientConfig.
	 */
	@PluginProperty(displayName = HTTP_CLIENT_DISPLAY_NAME, description = "The HTTP Client used to connect to the Gateway's REST API. The Gateway's API key must be configured as the\n"
			+ "HTTP Client's bearer token. It can be obtained from the Gateway's Configuration Center.", optional = false)
	private HttpClientConfig httpClient;
	/**
	 * Same text as the field name httpClient; the testlet uses it to look up the nested plugin
	 * configuration.
	 */
	static final String HTTP_CLIENT_FIELD = "httpClient";
	static final String HTTP_CLIENT_DISPLAY_NAME = "HTTP Client";

	/**
	 * Works on raw PluginConfiguration values rather than on a built instance, so each property is
	 * resolved for the given environment and context before use.
	 */
	public static final class GatewayAdminRestApiConnectionTestlet extends ConnectionTestlet {

		/**
		 * Put on every result this testlet returns, successful or failed.
		 */
		private static final String TESTLET_TITLE = "Gateway Admin REST API Connection Testlet";

		@Override
		public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment configEnv,
				ConfigurationContext context) throws PropertyConfigurationException {

			// A PropertyConfigurationException from this read or the next one is not caught and
			// leaves performTest to its caller.
			String gatewayAdminRestApiUrl = StringPropertyValueReader.effectiveStringConfigValue(config, GATEWAY_REST_API_URL_FIELD, configEnv, context);

			PluginConfiguration httpClientPlugin = PluginPropertyValueReader.effectivePluginPropertyValue(config, HTTP_CLIENT_FIELD,
					configEnv, context);

			try {
				// The cast relies on the httpClient property holding an HttpClientConfig plugin;
				// an InitializeException from loading ends in the catch below.
				HttpClientConfig httpClientConfig = (HttpClientConfig) PluginLoader.get().loadPlugin(httpClientPlugin, configEnv, context);
				return connectToGatewayAdminRestApi(httpClientConfig, gatewayAdminRestApiUrl);
			} catch (InitializeException | GeneralSecurityException | IOException e) {
				// The exception message is passed on so the result shows the concrete cause, such
				// as a connection or certificate error.
				return new TestletResult(TestResult.FAILED, TESTLET_TITLE,
						"Failed to connect to the Gateway Admin REST API: " + e.getMessage());
			}
		}

		@Override
		public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment configEnv,
				ConfigurationContext context) {
			// Returns true only when both properties are present; because of the short-circuit,
			// the HTTP client is checked only once the URL is configured.
			return isURLPropertyConfigured(config, configEnv, context, GATEWAY_REST_API_URL_FIELD) && isHttpClientConfigured(config, configEnv, context);
		}

		@Override
		public String getRequiredPropertiesMissingMessage() {
			// Built from the display-name constants so the message names the properties exactly as
			// the form shows them.
			return "Please configure the \"" + GATEWAY_REST_API_URL_DISPLAY_NAME + "\" and \"" + HTTP_CLIENT_DISPLAY_NAME + "\" properties.";
		}

		/**
		 * A type mismatch on the property counts as not configured, so this check returns false
		 * instead of throwing.
		 */
		private boolean isHttpClientConfigured(PluginConfiguration config, ConfigurationEnvironment configEnv,
				ConfigurationContext context) {
			try {
				PluginConfiguration httpClientPlugin = PluginPropertyValueReader.effectivePluginPropertyValue(config, HTTP_CLIENT_FIELD,
						configEnv, context);
				return httpClientPlugin != null;
			} catch (PropertyTypeMismatchException e) {
				return false;
			}
		}

		/**
		 * The client is closed by try-with-resources after the create request and, if reached, the
		 * terminate request, also when an exception escapes.
		 */
		private TestletResult connectToGatewayAdminRestApi(HttpClientConfig httpClientConfig, String gatewayAdminRestApiUrl)
				throws GeneralSecurityException, IOException {
			try (CloseableHttpClient httpClient = httpClientConfig.createHttpClient()) {
				// Both URIs come from the configured base URL plus a relative path; the requests
				// are POSTs with no body.
				HttpPost createRequest = new HttpPost(IamUriBuilder.fromUri(gatewayAdminRestApiUrl).path("session/create").build());

				HttpPost terminateRequest = new HttpPost(IamUriBuilder.fromUri(gatewayAdminRestApiUrl).path("session/terminate").build());

				// The response handler reduces the response to its status code, and the client
				// releases the response once the handler returns.
				int responseCode = httpClient.execute(createRequest, HttpResponse::getCode);
				// Only the create call decides the outcome: the terminate call's status code is
				// not checked, so a non-2xx terminate still yields SUCCESSFUL.
				if (isOk(responseCode)) {
					// the session created for the test is terminated again right away
					httpClient.execute(terminateRequest, HttpResponse::getCode);
					return new TestletResult(TestResult.SUCCESSFUL, TESTLET_TITLE,
							"Successfully created a session with the Gateway's admin REST API");
				} else {
					// Reports the full request URI and the code, for example a 401 when the
					// gateway does not accept the configured API key.
					return new TestletResult(TestResult.FAILED, TESTLET_TITLE,
							String.format("Failed to connect to '%s'. Status code: %d", createRequest.getRequestUri(), responseCode));
				}
			}
		}

		/**
		 * Accepts the 2xx range only: 200 and 204 pass, while 199, 302 or 401 fail, so any 3xx
		 * code reaching this check counts as a failure.
		 */
		private static boolean isOk(int responseCode) {
			return responseCode >= 200 && responseCode < 300;
		}
	}
}
