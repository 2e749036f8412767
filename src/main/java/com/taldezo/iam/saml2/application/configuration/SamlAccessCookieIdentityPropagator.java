/*
 * Builds a signed SAML 2.0 assertion for the authenticated user and posts it, Base64-encoded, as a
 * form parameter to a configured URL. It then copies the cookies that URL sets, filtered through
 * the configured cookie mappings, onto the outgoing servlet response. Configuration activation
 * runs preprocessConfig, which builds the shared HTTP client from the trust, proxy, timeout and
 * correlation-header properties and closes any earlier client. propagateIdentity needs that client
 * to exist already, either from activation or from the builder constructor. Each request collects
 * cookies in its own cookie store, and two nested testlets check TCP reachability and the TLS
 * handshake of the source URL.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.impl.sso.AssertionAttributeSpec;
import com.taldezo.iam.core.misc.impl.sso.IdentityPropagatorUtils;
import com.taldezo.iam.core.misc.impl.sso.onbehalflogin.CookieMapping;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.tanserver.LogTypes;
import com.taldezo.iam.core.misc.util.httpclient.ConnectionTestlet;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientBuilder;
import com.taldezo.iam.core.misc.util.httpclient.HttpParameter;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.collect.Maps;
import com.sun.identity.saml2.common.SAML2Exception;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * Identity propagator that sends a SAML 2.0 assertion to a configured endpoint and adds the cookies
 * set by that endpoint (as configured by the cookie mappings) to the current response.
 *
 * The HTTP client is created on configuration activation and reused; every request uses its own cookie store.
 */
@NoArgsConstructor
@Plugin(description =
		"An identity propagator that authenticates against another web application using a SAML 2.0 assertion and obtains one or more " +
		"cookies and uses them for identity propagation." +

		"<p>This plugin performs a HTTP POST request with a SAML 2.0 assertion to an application and expects this application to set one or " +
		"more access cookies. Those cookies are then added to the current response.</p>",
		displayName = "SAML Access Cookie Identity Propagator")
@Groups(groupSequence = {"Basic Settings", SamlAccessCookieIdentityPropagator.ACCESS_COOKIE_SETTINGS,
		"Advanced Settings", "Security Settings"}, openGroups = {"Basic Settings"})
public class SamlAccessCookieIdentityPropagator  extends SamlAssertionBase implements IdentityPropagator {

	// Group name shared by the @Groups sequence and every property's @GroupProperty, so the
	// sequence and the properties stay linked through this one constant.
	public static final String ACCESS_COOKIE_SETTINGS = "Access Cookie Settings";

	private static final ELogger LOG = ELoggerFactory.getLogger(SamlAccessCookieIdentityPropagator.class);
	// Used only as annotation values for the proxy port property: an example value and its allowed
	// range.
	private static final int DEFAULT_PROXY_PORT = 8080;
	private static final int MAX_PROXY_PORT = 65535;
	private static final int MIN_PROXY_PORT = 0;

	// Target of the POST and the URL named in audit, log and exception messages; the testlets look
	// it up by the string "accessCookieSourceUrl", so renaming the field breaks them.
	@StringProperty(
			displayName = "Access Cookie Source URL",
			description = "The full URL of the application that provides the access cookies. A POST " +
					"request is sent to this URL containing a SAML assertion. ",
			exampleValues = {
					"http://someapp.somehost.com/auth/login",
					"https://securehost.com/login.php"},
			optional = false)
	@TestletProperty(
			buttonToolTip = "Test TCP connection",
			testletClass = SamlAccessCookiePropagatorTcpTestlet.class)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private String accessCookieSourceUrl;

	// Form parameter name under which the Base64 text of the assertion XML is sent.
	@StringProperty(
			displayName = "HTTP Parameter SAML",
			description = "The name of the HTTP parameter for the SAML assertion.",
			exampleValues = {"saml", "assertion"},
			optional = false)
	@TestletProperty(
			buttonToolTip = "Test SSL handshake",
			testletClass = SamlAccessCookiePropagatorSSLTestlet.class)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private String httpParamSaml;

	// Sent after the SAML parameter, in list order; getAccessCookies iterates it directly, so it
	// must be non-null when a request is made, and an empty list adds nothing.
	@PluginListProperty(
			displayName = "HTTP Parameters",
			description = "List of fixed (statically defined) HTTP parameters that are sent with the request when obtaining " +
					"an access cookie. " +
					"<p>In many cases, the submit button value must be sent to an application to make it think that the button " +
					"has been pressed.</p>",
			optional = true)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private List<HttpParameter> httpParams;

	// Passed to HttpClientBuilder only in preprocessConfig, so a change takes effect only at the
	// next activation, as with every client setting below.
	@BooleanProperty(
			description = "<p>Only allow connections to servers whose certificate is trusted.\n" +
					"See documentation of property \"Trust Store Path\" for more information about what certificates are trusted.</p>\n" +
					"<p><b>Security warning:</b> Trusting all certificates allows connections to adversarial hosts.\n" +
					"Only disable this property for testing and integration setups.</p>",
			optional = true,
			defaultValue = "true")
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private boolean allowOnlyTrustedCerts;

	@BooleanProperty(
			description = "<p>Enables hostname verification, i.e. the actual hostname must be the same as in the server certificate.</p>\n" +
					"<p><b>Security warning:</b> Not verifying the hostname may allow connections to adversarial hosts,\n" +
					"e.g. if they employ DNS spoofing. Only disable this property for testing and integration setups.</p>",
			optional = true,
			defaultValue = "true")
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private boolean verifyServerHostname;

	// Handed to the client builder as is; per its description it only matters when
	// allowOnlyTrustedCerts is true.
	@FileProperty(
			description = "Keystore file name containing trusted certificate issuers (and trusted certificates).\n" +
					"<p>If this property is <em>not defined</em> the following certificate issuers are trusted:\n" +
					"<ul>\n" +
					" <li>The list of issuers known to the Java VM if the system property \"javax.net.ssl.trustStore\" is not defined.</li>\n" +
					" <li>The list of issuers in a keystore referenced by system property \"javax.net.ssl.trustStore\" " +
					"if defined in instance.properties using iam.java.opts</li>\n" +
					"</ul></p>\n" +
					"<p>If this property <em>is defined</em> then the following certificate issuers are trusted:\n" +
					"<ul>\n" +
					" <li>The list of issuers in the referenced truststore file and no others.</li>\n" +
					"</ul></p>" +
					"<p>This property is only relevant if the property \"Allow Only Trusted Certs\" is enabled.</p>",
			optional = true,
			exampleValues = {"truststore.jks", "/etc/airlock/truststore.jks"},
			assureExistence = true,
			assureReadable = true,
			isFile = true)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private File trustStorePath;

	@StringProperty(
			description = "Identifies the type of the keystore.",
			optional = true,
			defaultValue = "JKS",
			allowedValues = {"JKS", "PKCS12"})
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private String trustStoreType;

	@StringProperty(
			description = "The password used verify the authenticity of the trust store." +
					"<p>" +
					"\tDepending on the keystore type, leaving this property empty (or undefined) has a different effect:" +
					"\t<ul>" +
					"\t\t<li>In keystores like JKS, the keystore can be opened and used but the integrity of the keystore is not checked.</li>" +
					"\t\t<li>In keystores like PKCS12, the keystore cannot be opened an an error occurs.</li>" +
					"\t</ul>" +
					"</p>",
			optional = true,
			isSensitive = true)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private String trustStorePassword;

	// Turned into whole seconds with Duration.ofSeconds at activation, so 10 becomes a 10-second
	// Duration; the TCP testlet reads the same value by the name "connectTimeout".
	@IntegerProperty(
			displayName = "Connect/Read Timeout [s]",
			description = "The connection and read timeout in seconds. A timeout value of zero is interpreted as 60 seconds.",
			optional = true,
			exampleValues = {5, 10, 0},
			minValue = 0,
			defaultValue = 10)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private int connectTimeout;

	// Passed to the client builder, which receives the header name and nothing else from this
	// class.
	@StringProperty(
			description = "<p>When configured, all requests sent contain a header with the correlation ID with the configured name.\n" +
					"If no value or an empty value is specified, the correlation ID header is not sent.</p>\n" +
					"<p>If the correlation ID is not defined, the correlation ID header is not included in sent requests.</p>\n",
			optional = true,
			suggestedValues = "X-Correlation-ID",
			validationRegex = "[a-zA-Z0-9_-]+",
			displayName = "Correlation ID Header Name"
	)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private String correlationIdHeaderName;

	//proxy config
	@StringProperty(
			description = "The hostname of the HTTP proxy server (if any).",
			optional = true,
			exampleValues = "proxy.company.com")
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private String proxyHost;

	// Boxed so that an unset port stays null, and it is passed to the builder unchanged.
	@IntegerProperty(
			description = "The port of the HTTP proxy server (if any).",
			optional = true,
			exampleValues = DEFAULT_PROXY_PORT,
			minValue = MIN_PROXY_PORT,
			maxValue = MAX_PROXY_PORT
	)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private Integer proxyPort;

	@StringProperty(
			description = "Username for the HTTP proxy if proxy authentication is used."
			,optional = true)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private String proxyLoginUser;

	@StringProperty(
			description = "Password for the HTTP proxy if proxy authentication is used.",
			optional = true,
			isSensitive = true)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private String proxyLoginPassword;

	// Each mapping is asked for at most one cookie per call, and mappings that find a cookie add
	// it to the response in list order.
	@PluginListProperty(
			description = "A list of cookies to expect and send back to the client.",
			minElements = 1,
			optional = false
	)
	@GroupProperty(groupIdentifier = ACCESS_COOKIE_SETTINGS)
	private List<CookieMapping> cookies;

	/**
	 * Http client instance.
	 */
	private CloseableHttpClient httpClient;

	// Lets callers build an instance with a ready HTTP client, skipping activation; if
	// preprocessConfig runs later it closes that client and replaces it.
	@Builder
	public SamlAccessCookieIdentityPropagator(String issuer, String subjectTemplate, String subjectConfirmationMethod,
											  String nameIdFormat, AssertionAttributeSpec spProvidedId, List<AssertionAttributeSpec> attributes,
											  int assertionValidityMillis, int assertionNotBeforeSkewMillis, String xmlSignatureAlgorithm,
											  String xmlSignatureDigestMethod, File keystoreFile, String keystorePassword, String signingKeyAlias,
											  String signingKeyPassword, List<String> audienceRestrictions, boolean enableSubjectConfirmation,
											  boolean enableAuthnStatement, String accessCookieSourceUrl, String httpParamSaml,
											  List<HttpParameter> httpParams, boolean allowOnlyTrustedCerts, boolean verifyServerHostname,
											  String correlationIdHeaderName, File trustStorePath, String trustStoreType, String trustStorePassword,
											  int connectTimeout, String proxyHost, Integer proxyPort, String proxyLoginUser, String proxyLoginPassword,
											  List<CookieMapping> cookies, CloseableHttpClient httpClient) {
		// SAML assertion settings go to SamlAssertionBase, which createSamlAssertion uses when it
		// builds the assertion.
		super(issuer, subjectTemplate, subjectConfirmationMethod, nameIdFormat, spProvidedId, attributes,
				assertionValidityMillis, assertionNotBeforeSkewMillis, xmlSignatureAlgorithm, xmlSignatureDigestMethod,
				keystoreFile, keystorePassword, signingKeyAlias, signingKeyPassword, audienceRestrictions,
				enableSubjectConfirmation, enableAuthnStatement);
		this.accessCookieSourceUrl = accessCookieSourceUrl;
		this.httpParamSaml = httpParamSaml;
		this.httpParams = httpParams;
		this.allowOnlyTrustedCerts = allowOnlyTrustedCerts;
		this.verifyServerHostname = verifyServerHostname;
		this.correlationIdHeaderName = correlationIdHeaderName;
		this.trustStorePath = trustStorePath;
		this.trustStoreType = trustStoreType;
		this.trustStorePassword = trustStorePassword;
		this.connectTimeout = connectTimeout;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyLoginUser = proxyLoginUser;
		this.proxyLoginPassword = proxyLoginPassword;
		this.cookies = cookies;
		// The given client is stored as is and used by getAccessCookies; a null here leaves
		// propagation dependent on preprocessConfig.
		this.httpClient = httpClient;
	}

	// Creates the assertion, fetches the cookies the remote server sets for it and adds the mapped
	// ones to the response; returns false when at least one cookie was added and throws
	// IdentityPropagatorException when none was.
	@Override
	public boolean propagateIdentity(Authentee authentee,
									 HttpServletRequest request,
									 HttpServletResponse response,
									 List<KeyMultiValue> additionalInformationToPropagate,
									 Map<String, Object> parameters)
			throws IdentityPropagatorException {

		// Checked before any network call, so a missing response fails before the assertion is
		// built or posted.
		Objects.requireNonNull(response, "response must not be null");

		// Used only in the audit message below.
		String username = IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters);
		final String samlAssertion;
		try {
			// Serialization happens before the POST; a SAML2Exception thrown while the assertion
			// is created or turned into a string is wrapped so callers see only
			// IdentityPropagatorException.
			samlAssertion = createSamlAssertion(authentee, additionalInformationToPropagate, parameters).toXMLString(true, true);
		} catch (SAML2Exception e) {
			throw new IdentityPropagatorException("Problem while creating String from assertion", e);
		}

		// Map from cookie name to the cookie the remote server set during this single POST.
		Map<String, Cookie> sentCookies = getAccessCookies(samlAssertion);

		int numberOfSetCookies = 0;
		// Example: mappings for cookies A and B, server sets only B; A's mapping yields null and
		// is skipped, B's cookie is added and audited, the count ends at 1 and the method returns
		// false.
		for (CookieMapping cookieMapping : cookies) {
			jakarta.servlet.http.Cookie targetCookie = cookieMapping.getMappedCookie(sentCookies);
			if (targetCookie != null) {
				response.addCookie(targetCookie);
				++numberOfSetCookies;
				AuditLogger.log("Got access cookie from server \"" + accessCookieSourceUrl + "\" " +
						"with username \"" + username + "\". Set cookie with name \"" +
						targetCookie.getName() + "\" for identity propagation.");
			}
		}
		// The HTTP status code is not considered here; the outcome depends only on whether any
		// mapped cookie came back.
		if (numberOfSetCookies > 0) {
			return false;
		}
		// Reached when no mapping matched, including when the server set cookies under other
		// names; the info log and the exception message name the same URL.
		LOG.info(LogTypes.SERVER_INFO_SYS,
				"None of the configured cookies was found in the response from \"" + accessCookieSourceUrl + "\"." +
						" Identity propagation not possible.");
		throw new IdentityPropagatorException("No access cookies found in HTTP response from \"" + getAccessCookieSourceUrl() + "\".");
	}

	// Sends one form-encoded POST and returns every cookie stored during that exchange, keyed by
	// name; IO and URI failures become IdentityPropagatorException carrying the original message.
	protected Map<String, Cookie> getAccessCookies(String samlAssertion) throws IdentityPropagatorException {
		try {
			HttpPost post = new HttpPost(getAccessCookieSourceUrl());

			List<NameValuePair> params = new ArrayList<>();
			// The assertion's UTF-8 bytes are Base64-encoded and then form-URL-encoded by the
			// entity, so "<a/>" becomes "PGEvPg==" and goes on the wire as "PGEvPg%3D%3D".
			params.add(new BasicNameValuePair(httpParamSaml, Base64.encodeBase64String(samlAssertion.getBytes(StandardCharsets.UTF_8))));
			for (HttpParameter httpParam : httpParams) {
				params.add(new BasicNameValuePair(httpParam.getName(), httpParam.getValue()));
			}
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
			post.setEntity(entity);

			// A new store per call, set on a per-request context, so cookies gathered here are not
			// mixed into another call's store even though the client is shared.
			CookieStore cookieStore = new BasicCookieStore();
			HttpClientContext localContext = HttpClientContext.create();
			localContext.setCookieStore(cookieStore);

			if(LOG.isDebugEnabled()) {
				// post.getUri() declares URISyntaxException, which is why that exception is caught
				// below.
				LOG.debug("getAccessCookieValue() - sending POST request to: " + post.getUri());
			}

			// The handler consumes the body so the connection can be released back to the client,
			// and returns only the status code; the body itself is discarded.
			int statusCode = httpClient.execute(post, localContext, response -> {
				EntityUtils.consume(response.getEntity());
				return response.getCode();
			});

			LOG.debug("getAccessCookieValue() - POST result: " + statusCode);

			if(LOG.isDebugEnabled()) {
				int i = 0;
				for (Cookie c : cookieStore.getCookies()) {
					LOG.debug("getAccessCookieValue() - server set cookie[" + i++ + "]= " + c.getName());
				}
			}

			// Keyed by cookie name alone: if the store holds two cookies with the same name, for
			// example with different paths, the one iterated last wins.
			Map<String, Cookie> allCookies = Maps.newHashMap();
			if (cookieStore.getCookies() != null) {
				for (Cookie c : cookieStore.getCookies()) {
					allCookies.put(c.getName(), c);
				}
			}

			return allCookies;

		} catch (IOException | URISyntaxException e) {
			throw new IdentityPropagatorException("HTTP Post request to \"" +
					getAccessCookieSourceUrl() + "\" failed" + ": " + e.getMessage(), e);
		}
	}

	// Runs after configuration activation and rebuilds the client from the current property
	// values; a failure stops initialization with InitializeException.
	@AfterConfigActivation
	void preprocessConfig() throws InitializeException {
		if (httpClient != null) {
			// A failed close of the old client is only logged, so activation still goes on to
			// build the new client.
			try {
				httpClient.close();
			} catch (IOException e) {
				LOG.warn(LogTypes.SERVER_INFO_SYS, "Error closing previous HttpClient instance; ignoring: " + e.getMessage());
			}
		}
		try {
			// Every connection, TLS and proxy setting reaches the client only here, which is why
			// property changes need a new activation.
			httpClient = new HttpClientBuilder()
					.setProxyHost(proxyHost)
					.setProxyPort(proxyPort)
					.setProxyUser(proxyLoginUser)
					.setProxyPassword(proxyLoginPassword)
					.setTrustStore(trustStorePath)
					.setTrustStoreType(trustStoreType)
					.setTrustStorePassword(trustStorePassword)
					.setAllowOnlyTrustedCerts(allowOnlyTrustedCerts)
					.setVerifyHostnames(verifyServerHostname)
					.setCorrelationIdHeaderName(correlationIdHeaderName)
					.setConnectTimeout(Duration.ofSeconds(connectTimeout))
					.build();
		} catch (GeneralSecurityException | IOException e) {
			// Security setup errors, such as an unreadable trust store or a wrong password, and IO
			// errors end up here.
			throw new InitializeException("error initializing plugin", e);
		}
	}

	// getAccessCookies and the exception messages read the URL through this getter, while the
	// audit and info logs in propagateIdentity read the field directly.
	protected String getAccessCookieSourceUrl() {
		return accessCookieSourceUrl;
	}

	protected List<CookieMapping> getCookies() {
		return cookies;
	}

	// Reads the effective URL and timeout from the configuration being edited, by property name,
	// and checks a TCP connection to the URL within that timeout.
	public static class SamlAccessCookiePropagatorTcpTestlet extends ConnectionTestlet {

		@Override
		public Testlet.TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
			String accessCookieSourceUrlValue = StringPropertyValueReader.effectiveStringConfigValue(config, "accessCookieSourceUrl", env, context);
			Integer connectionTimeoutValue = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, "connectTimeout", env, context);

			return checkTcp(accessCookieSourceUrlValue, Duration.ofSeconds(connectionTimeoutValue));
		}

		/**
		 * Only the source URL is required; the timeout is read without a check of its own.
		 */
		@Override
		public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
			return isURLPropertyConfigured(config, env, context, "accessCookieSourceUrl");
		}

		/**
		 * Builds the message from the property's display name, so it follows the annotation's
		 * displayName.
		 */
		@Override
		public String getRequiredPropertiesMissingMessage() {
			return "Please configure the property: " + PropertyDisplayNameReader.propertyDisplayName("accessCookieSourceUrl");
		}
	}

	// Inherits the required-property check and its message from the TCP testlet and only replaces
	// the test itself.
	public static class SamlAccessCookiePropagatorSSLTestlet extends SamlAccessCookiePropagatorTcpTestlet {

		@Override
		public Testlet.TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
			// Only the URL is read here; checkSSL also receives config, env and context, from
			// which it can read any further settings it needs.
			String passwordChangeUrlValue = StringPropertyValueReader.effectiveStringConfigValue(config, "accessCookieSourceUrl", env, context);

			return checkSSL(config, env, context, passwordChangeUrlValue);
		}
	}
}
