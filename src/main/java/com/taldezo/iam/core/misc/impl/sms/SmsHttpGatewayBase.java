/*
 * Shared base for SMS gateways that send over HTTP: it holds the proxy, HTTPS trust, timeout,
 * correlation header and log-masking settings, checks originator, phone number and message before
 * a send, and supplies pooled Apache HTTP clients. Configuration activation registers the instance
 * with a static ResourcePool and plugin deactivation removes it. In between, getHttpClient asks
 * that pool, for which this class is the supplier through createResource and closeResource.
 * Clients are built from getHttpClientBuilder, so a subclass can adjust the builder or the getters
 * it reads.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.core.domain.model.sms.validation.DefaultPhoneNumberValidator;
import com.taldezo.iam.core.domain.model.sms.validation.OriginatorValidator;
import com.taldezo.iam.core.domain.model.sms.validation.SmsMessageValidator;
import com.taldezo.iam.core.infrastructure.resourcepool.ResourcePool;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientBuilder;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * The group sequence fixes the order of the setting groups, with only Basic Settings opened; the
 * HTTPS and proxy group names come from the constants below, so the field annotations and this
 * list use the same strings.
 */
@Groups(groupSequence = {
		"Basic Settings",
		"Advanced Settings",
		SmsHttpGatewayBase.HTTPS_SETTINGS,
		SmsHttpGatewayBase.PROXY_SETTINGS
}, openGroups = {"Basic Settings"})
@AllArgsConstructor
@NoArgsConstructor
public abstract class SmsHttpGatewayBase implements SmsGateway, ResourcePool.TrackableResourceSupplier<CloseableHttpClient> {

	// One pool shared by every instance of every subclass; each gateway passes itself as the key,
	// so the clients it gets are built from that instance's own settings.
	private static final ResourcePool<SmsHttpGatewayBase, CloseableHttpClient> POOL = new ResourcePool<>();
	static final String HTTPS_SETTINGS = "HTTPS Settings";
	static final String PROXY_SETTINGS = "Proxy Settings";

	private static final int DEFAULT_PROXY_PORT = 8080;
	private static final int MAX_PROXY_PORT = 65535;
	private static final int MIN_PROXY_PORT = 0;

	@Getter(AccessLevel.PROTECTED)
	@StringProperty(description = "The hostname of the HTTP proxy server (if any).",
			optional = true, exampleValues = {"proxy.company.com"})
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	private String proxyHost;

	// Must stay equal to the field identifiers proxyHost and proxyPort; PROXY_PROPERTIES bundles
	// both for code that refers to the proxy settings by name.
	public static final String PROXY_HOST_FIELD = "proxyHost";

	// Integer rather than int, so an unset port stays null and is passed to the builder as null;
	// DEFAULT_PROXY_PORT is only an example value here, not a default.
	@Getter(AccessLevel.PROTECTED)
	@IntegerProperty(description = "The port of the HTTP proxy server (if any).",
			optional = true, exampleValues = {DEFAULT_PROXY_PORT}, minValue = MIN_PROXY_PORT, maxValue = MAX_PROXY_PORT)
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	private Integer proxyPort;

	public static final String PROXY_PORT_FIELD = "proxyPort";

	public static final ImmutableList<String> PROXY_PROPERTIES = ImmutableList.of(PROXY_HOST_FIELD, PROXY_PORT_FIELD);

	@Getter(AccessLevel.PROTECTED)
	@StringProperty(description = "Username for the http proxy if proxy authentication is used.",
			optional = true)
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	private String proxyLoginUser;

	@Getter(AccessLevel.PROTECTED)
	@StringProperty(description = "Password for the http proxy if proxy authentication is used.",
			isSensitive = true, optional = true)
	@GroupProperty(groupIdentifier = PROXY_SETTINGS)
	private String proxyLoginPassword;

	@Getter(AccessLevel.PROTECTED)
	@BooleanProperty(description = """
		<p>Only allow connections to servers whose certificate is trusted.
		See documentation of property "Trust Store Path" for more information about what certificates are trusted.</p>
		<p><b>Security warning:</b> Trusting all certificates allows connections to adversarial hosts.
		Only disable this property for testing and integration setups.</p>""",
					 optional = true, defaultValue = "true")
	@GroupProperty(groupIdentifier = HTTPS_SETTINGS)
	private boolean allowOnlyTrustedCerts;

	@Getter(AccessLevel.PROTECTED)
	@BooleanProperty(description = """
		<p>Enables hostname verification, i.e. the actual hostname must be the same as in the server certificate.</p>
		<p><b>Security warning:</b> Not verifying the hostname may allow connections to adversarial hosts,
		e.g. if they employ DNS spoofing. Only disable this property for testing and integration setups.</p>""",
					 optional = true, defaultValue = "true")
	@GroupProperty(groupIdentifier = HTTPS_SETTINGS)
	private boolean verifyServerHostname;

	@Getter(AccessLevel.PROTECTED)
	@FileProperty(description = """
			Keystore file name containing trusted certificate issuers (and trusted certificates).
			<p>If this property is <em>not defined</em> the following certificate issuers are trusted:
			<ul>
			 <li>The list of issuers known to the Java VM if the system property "javax.net.ssl.trustStore" is not defined.</li>
			 <li>The list of issuers in a keystore referenced by system property "javax.net.ssl.trustStore" if defined in instance.properties using iam.java.opts</li>
			</ul></p>
			<p>If this property <em>is defined</em> then the following certificate issuers are trusted:
			<ul>
			 <li>The list of issuers in the referenced truststore file and no others.</li>
			</ul></p><p>This property is only relevant if the property "Allow Only Trusted Certs" is enabled.</p>""",
				  exampleValues = {"truststore.jks", "/etc/airlock/truststore.jks"}, assureExistence = true, assureReadable = true,
				  isFile = true, optional = true)
	@GroupProperty(groupIdentifier = HTTPS_SETTINGS)
	private File trustStorePath;

	@Getter(AccessLevel.PROTECTED)
	@StringProperty(description = "Identifies the type of the keystore.",
			optional = true, defaultValue = "JKS", allowedValues = {"JKS", "PKCS12"})
	@GroupProperty(groupIdentifier = HTTPS_SETTINGS)
	private String trustStoreType;

	@Getter(AccessLevel.PROTECTED)
	@StringProperty(description = """
		The password used verify the authenticity of the trust store.<p>\
			Depending on the keystore type, leaving this property empty (or undefined) has a different effect:\
			<ul>\
				<li>JKS: the keystore can be opened and used but the integrity of the keystore is not checked.</li>\
				<li>PKCS12: an error occurs.</li>\
			</ul></p>""",
					isSensitive = true, optional = true)
	@GroupProperty(groupIdentifier = HTTPS_SETTINGS)
	private String trustStorePassword;

	// Used for both connect and read timeout as its display name says; it is kept in seconds and
	// getConnectTimeout turns it into a Duration, so the default 10 becomes
	// Duration.ofSeconds(10).
	@IntegerProperty(description = "The connection and read timeout in seconds.",
			optional = true, defaultValue = 10, minValue = 1, displayName = "Connect/Read Timeout [s]",
			exampleValues = {5, 10})
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int connectTimeout;

	@Getter(AccessLevel.PROTECTED)
	@StringProperty(description = """
		<p>When configured, all requests sent contain a header with the correlation ID with the configured name.
		If no value or an empty value is specified, the correlation ID header is not sent.</p>
		<p>If the correlation ID is not defined, the correlation ID header is not included in sent requests.</p>
		""",
					optional = true, suggestedValues = {"X-Correlation-ID"},
					validationRegex = "[a-zA-Z0-9_-]+", displayName = "Correlation ID Header Name")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String correlationIdHeaderName;

	// Read here only when an invalid phone number is reported, as the digit limit passed to
	// PhoneUtils.maskPhoneNumber.
	@Getter(AccessLevel.PROTECTED)
	@IntegerProperty(description = """
		<p>Defines the number of phone number digits visible in log statements.</p>\
		<p>Thus, if the value is zero, all digits are masked, if it is large enough, all digits are visible. \
		If set to 3, for example, the logged number looks like ********965.</p>\
		<p>The default is 100, i.e. showing all digits.</p>""",
					 defaultValue = 100, minValue = 0, exampleValues = {0, 3, 100}, optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int visiblePhoneNumberDigitsInLog;

	// Checks originator, then phone number, then message, and stops at the first failure with an
	// SmsGatewayException carrying that validator's failure text; it sends nothing itself.
	protected void validateGatewayInputBeforeSending(final String originator, final String phoneNr, final String message)
			throws SmsGatewayException {
		ValidationResult originatorValidatorResult = isValidOriginator(originator);

		if (!originatorValidatorResult.isValid()) {
			throw new SmsGatewayException(
					"Originator name: '" + originator + "' is invalid: " + originatorValidatorResult.getFailure());
		}

		ValidationResult phoneNumberValidatorResult = isValidPhoneNumber(phoneNr);
		if (!phoneNumberValidatorResult.isValid()) {
			// The number is masked before it goes into the exception text, so the text follows the
			// same digit limit as log output, while the originator above is quoted as given.
			throw new SmsGatewayException(
					"Phone number: '" + PhoneUtils.maskPhoneNumber(phoneNr, visiblePhoneNumberDigitsInLog) + "' is invalid: " + phoneNumberValidatorResult
							.getFailure());
		}

		ValidationResult smsMessageValidatorResult = isValidMessage(message);
		if (!smsMessageValidatorResult.isValid()) {
			throw new SmsGatewayException("Sms message is invalid: " + smsMessageValidatorResult.getFailure());
		}
	}

	// The three isValid methods are overridable hooks; by default each delegates to the default
	// validator for its kind of input.
	protected ValidationResult isValidOriginator(final String originator) {
		return OriginatorValidator.defaultValidator().validate(originator);
	}

	protected ValidationResult isValidPhoneNumber(final String phoneNumber) {
		return DefaultPhoneNumberValidator.defaultValidator().validate(phoneNumber);
	}

	// The message rules depend on whether this gateway supports multi-part messages; a checked
	// SmsGatewayException from building or running the validator is rethrown as an unchecked
	// FailureException, so it leaves validateGatewayInputBeforeSending as a FailureException, not
	// as an invalid-message SmsGatewayException.
	protected ValidationResult isValidMessage(final String message) {
		try {
			return SmsMessageValidator.defaultValidator(multiSmsMessageSupported()).validate(message);
		} catch (SmsGatewayException e) {
			throw new FailureException(e);
		}
	}

	// Runs after a configuration becomes active and registers this instance with the shared pool,
	// so getHttpClient can hand out clients built from the new settings.
	@AfterConfigActivation
	void initializeHttpClientPool() {
		POOL.onActivation(this);
	}

	// Counterpart of initializeHttpClientPool: removes this instance from the shared pool before
	// the plugin goes away.
	@BeforePluginDeactivation
	void cleanup() {
		POOL.onDeactivation(this);
	}

	// Returns the pool's client for this instance instead of building a new one on each call.
	protected CloseableHttpClient getHttpClient() {
		return POOL.getResource(this);
	}

	// Copies each proxy, trust store, certificate, hostname, correlation header and timeout
	// setting into a fresh builder through the getters, so a subclass that overrides a getter or
	// this method changes the clients the pool creates.
	protected HttpClientBuilder getHttpClientBuilder() throws IOException {

		return new HttpClientBuilder()
				.setProxyHost(getProxyHost())
				.setProxyPort(getProxyPort())
				.setProxyUser(getProxyLoginUser())
				.setProxyPassword(getProxyLoginPassword())
				.setTrustStore(getTrustStorePath())
				.setTrustStoreType(getTrustStoreType())
				.setTrustStorePassword(getTrustStorePassword())
				.setAllowOnlyTrustedCerts(isAllowOnlyTrustedCerts())
				.setVerifyHostnames(isVerifyServerHostname())
				.setCorrelationIdHeaderName(getCorrelationIdHeaderName())
				.setConnectTimeout(getConnectTimeout());
	}

	protected Duration getConnectTimeout() {
		return Duration.ofSeconds(connectTimeout);
	}

	// Pool callback: builds a client from the current settings and wraps the checked key store,
	// certificate, TLS and I/O exceptions of building into FailureException, because this method
	// declares only that exception.
	@Override
	public CloseableHttpClient createResource() throws FailureException {
		try {
			return getHttpClientBuilder().build();
		} catch (KeyManagementException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new FailureException(e);
		}
	}

	// Pool callback for disposal; an I/O error while closing is rethrown unchecked as
	// FailureException.
	@Override
	public void closeResource(final CloseableHttpClient httpClient) {
		try {
			httpClient.close();
		} catch (IOException e) {
			throw new FailureException(e);
		}
	}


}
