/*
 * Holds the settings a plugin needs to reach a Futurae server: service ID, Auth and Admin API
 * keys, back-end and front-end URLs, timeout, pool size, key and trust stores, and an optional
 * HTTP proxy. The annotations describe each field's type, bounds, group and defaults.
 * checkProxyUri runs as a configuration validator and rejects a proxy URI that cannot be parsed.
 * Once the configuration is activated, afterConfigActivation passes the instance to the
 * dummy-property warner. It then builds the shared RestClient from the back-end URL and the
 * connection settings. Callers read values through the getters, and getRestClient returns null
 * until activation has run.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.application.configuration.restclient.NoRetryPolicyConfig;
import com.taldezo.iam.common.infrastructure.restclient.JerseyRestClient;
import com.taldezo.iam.common.infrastructure.restclient.RequestEntityProcessing;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestClientProxySettings;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.service.airlock2fa.FuturaeServerDummyPropertyWarner;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * The configuration object for Futurae server access.
 */
@Plugin(description = "Settings to configure access to Futurae servers.", displayName = FuturaeServerConfig.DISPLAY_NAME)
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Groups(
        groupSequence = {
                "Basic Settings",
                "Advanced Settings",
                FuturaeServerConfig.TRUST_AND_KEYSTORE_SETTINGS,
                FuturaeServerConfig.PROXY_SETTINGS},
        openGroups = "Basic Settings"
)
@NoArgsConstructor
public final class FuturaeServerConfig {
    // Public because the @Plugin annotation and other code refer to it as the plugin's display
    // name.
    public static final String DISPLAY_NAME = "Futurae Server";

    // These group names must match the strings in @Groups exactly, because every @GroupProperty of
    // the proxy and store fields refers to them by name.
    static final String PROXY_SETTINGS = "Proxy Settings";
    static final String TRUST_AND_KEYSTORE_SETTINGS = "Trust and Keystore Settings";

    // Passed to the dummy-property warner on activation, so its warnings are logged under this
    // class.
    private static final ELogger LOG = ELoggerFactory.getLogger(FuturaeServerConfig.class);
    // Built once when the class is initialised and shared by every RestClient this class creates,
    // so requests to Futurae are not retried.
    private static final NoRetryPolicyConfig NO_RETRY_POLICY = createNoRetryPolicy();
    // Appended to the descriptions of both the back-end and the front-end URL.
    private static final String CSP_DESCRIPTION = "<p><b>Note:</b> When using a custom URL and a CSP, add exceptions for img-src and " +
            "connect-src directives with the configured URL to it.</p>";

    @StringProperty(
            description = "The service ID of the client." +
                    "<p>The value is of the form 'xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx'.</p>",
            optional = false,
            displayName = SERVICE_ID_DISPLAY_NAME
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String serviceId;
    // A compile-time constant, so the annotation above can refer to it even though it is declared
    // after the field.
    public static final String SERVICE_ID_DISPLAY_NAME = "Service ID";

    @StringProperty(
            description = "The API key for the Futurae Auth API.",
            optional = false,
            isSensitive = true,
            displayName = AUTH_API_KEY_DISPLAY_NAME
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String authApiKey;
    public static final String AUTH_API_KEY_DISPLAY_NAME = "Auth API Key";

    @StringProperty(
            description = "The API key for the Futurae Admin API." +
                    "<p>The Admin API key is <strong>different</strong> than the Auth API key, which is used to access the Auth API.</p>",
            optional = false,
            isSensitive = true,
            displayName = ADMIN_API_KEY_DISPLAY_NAME
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String adminApiKey;
    public static final String ADMIN_API_KEY_DISPLAY_NAME = "Admin API Key";

    @StringProperty(
            displayName = "Back-End Server URL",
            description = "The back-end URL of the Futurae server (without path or trailing slash)." +
                    "<p>This URL is used by the back-end of IAM to connect to the Futurae API.</p>" +
                    CSP_DESCRIPTION,
            optional = true,
            validationRegex = "https?:\\/\\/[^\\/]+",
            defaultValue = "https://api.futurae.com"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String backEndUrl;

    @StringProperty(
            displayName = "Front-End Server URL",
            description = "The front-end URL of the Futurae server (without path or trailing slash)." +
                    "<p>This URL is used by the browser of the end user to access the Futurae API via the internet.</p>" +
                    CSP_DESCRIPTION,
            optional = true,
            validationRegex = "https?:\\/\\/[^\\/]+",
            defaultValue = "https://api.futurae.com"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String frontEndUrl;

    // Turned into a Duration in afterConfigActivation and used for both connect and read. A value
    // of 0 is handed to the client builder unchanged, so the 30-second meaning of zero is not
    // applied here.
    @IntegerProperty(
            description = "The timeout (in milliseconds) that is used for requests to the Futurae server. " +
                    "The setting affects both the connection establishment and response reception. " +
                    "A value of zero is interpreted as 30 seconds.",
            displayName = "Connect/Read Timeout [ms]",
            optional = true,
            defaultValue = 10000,
            exampleValues = {0, 1000, 5000, 10000},
            minValue = 0,
            maxValue = 30000
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int callTimeoutMs;

    // Limited to 1..1000 and passed as-is to the client builder's connectionPoolMaxSize.
    @IntegerProperty(
            description = "The maximum size of the connection pool that is used for requests to the Futurae server.",
            displayName = "Connection Pool Max Size",
            optional = true,
            defaultValue = 50,
            exampleValues = {10, 50, 100, 200},
            minValue = 1,
            maxValue = 1000
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int connectionPoolMaxSize;

    // May be null when the property is not set. It is handed to the client builder either way, so
    // the JVM-wide trust settings described here apply only in that null case.
    @FileProperty(
            description = "Keystore file name containing trusted certificate issuers (and trusted certificates).\n" +
                    "<p>If this property is <em>not defined</em> the following certificate issuers are trusted:\n" +
                    "<ul>\n" +
                    " <li>The list of issuers known to the Java VM if the system property \"javax.net.ssl.trustStore\" is not defined.</li>\n" +
                    " <li>The list of issuers in a keystore referenced by system property \"javax.net.ssl.trustStore\" if defined in " +
                    "instance.properties using iam.java.opts</li>\n" +
                    "</ul></p>\n" +
                    "<p>If this property <em>is defined</em> then the following certificate issuers are trusted:\n" +
                    "<ul>\n" +
                    " <li>The list of issuers in the referenced truststore file and no others.</li>\n" +
                    "</ul></p>" +
                    "<p>In any case, IAM will only establish an HTTPS connection to the Futurae server "
                    + "or its proxy if the server certificate issuer is trusted or the certificate itself is trusted according to the "
                    + "aforementioned definition of trust.</p>",
            optional = true,
            exampleValues = {"truststore.jks", "/etc/airlock/truststore.jks"},
            assureExistence = true,
            assureReadable = true,
            isFile = true
    )
    @GroupProperty(groupIdentifier = TRUST_AND_KEYSTORE_SETTINGS)
    private File trustStorePath;

    @StringProperty(
            description = "The password used to check the integrity of the truststore, or to unlock the truststore.",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = TRUST_AND_KEYSTORE_SETTINGS)
    private String trustStorePassword;

    @FileProperty(
            description = "The keystore containing a client certificate (including a private key) for Airlock IAM. "
                    + "The client certificate is used to establish mutual SSL connections for HTTPS REST calls.",
            optional = true,
            exampleValues = {"keystore.jks", "/etc/airlock/keystore.jks"},
            assureExistence = true,
            assureReadable = true,
            isFile = true
    )
    @GroupProperty(groupIdentifier = TRUST_AND_KEYSTORE_SETTINGS)
    private File keyStorePath;

    // Passed to the builder together with keyStorePath. No check in this class ties the two
    // together, even though the description requires the password when a keystore is set.
    @StringProperty(
            description = "The password used to check the integrity of the keystore, or to unlock the keystore. "
                    + "Must be provided in case the keystore is configured.",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = TRUST_AND_KEYSTORE_SETTINGS)
    private String keyStorePassword;

    // afterConfigActivation turns this value into a URI with URI.create, which throws on bad
    // syntax. checkProxyUri exists so that such values are rejected before activation.
    @StringProperty(
            description = "URI of a HTTP proxy the connector should use."
                    + " If the port component of the URI is absent then a default port of 8080 is assumed."
                    + " If this property is left empty then no proxy will be utilized.",
            displayName = "Proxy URI",
            optional = true,
            exampleValues = "https://proxy.company.com"
    )
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    private String proxyUri;
    // Must stay equal to the field name "proxyUri", because the validator uses it both to read the
    // configured value and to name the property in the violation.
    private static final String FIELD_PROXY_URI = "proxyUri";

    @StringProperty(
            description = "Username for the proxy if proxy authentication is used.",
            optional = true
    )
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    private String proxyLoginUser;

    @StringProperty(
            description = "Password for the proxy if proxy authentication is used.",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    private String proxyLoginPassword;

    // Not a configuration property. It is set only by afterConfigActivation and replaced each time
    // that method runs.
    private RestClient restClient;

    // Sets only the configuration fields. An instance made this way has no RestClient until
    // afterConfigActivation is called on it.
    @Builder
    public FuturaeServerConfig(String serviceId, String authApiKey, String adminApiKey, String backEndUrl,
                               String frontEndUrl, int callTimeoutMs, int connectionPoolMaxSize, File trustStorePath,
                               String trustStorePassword, File keyStorePath, String keyStorePassword, String proxyUri,
                               String proxyLoginUser, String proxyLoginPassword) {
        this.serviceId = serviceId;
        this.authApiKey = authApiKey;
        this.adminApiKey = adminApiKey;
        this.backEndUrl = backEndUrl;
        this.frontEndUrl = frontEndUrl;
        this.callTimeoutMs = callTimeoutMs;
        this.connectionPoolMaxSize = connectionPoolMaxSize;
        this.trustStorePath = trustStorePath;
        this.trustStorePassword = trustStorePassword;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.proxyUri = proxyUri;
        this.proxyLoginUser = proxyLoginUser;
        this.proxyLoginPassword = proxyLoginPassword;
    }

    /**
     * Get the server URI.
     *
     * @return {@link URI} for configured server
     */
    public URI getServerURI() {
        // The URI is parsed again on every call. If backEndUrl is null, the URI constructor throws
        // NullPointerException, not FailureException.
        try {
            return new URI(backEndUrl);
        } catch (URISyntaxException e) {
            // The checked URISyntaxException becomes an unchecked FailureException, because the
            // back-end URL regex is expected to rule out unparsable values.
            throw new FailureException("This should not happen as configuration validator should prevent this!", e);
        }
    }

    @AfterConfigActivation
    void afterConfigActivation() {
        // Runs before the client is built, so the warning is logged even if building the client
        // fails.
        FuturaeServerDummyPropertyWarner.warnAboutDummies(this, LOG);

        // The builder already carries the URL, store, proxy, retry and chunking settings. Only
        // timeout and pool size are added here; for example, 10000 becomes
        // Duration.ofMillis(10000), ten seconds.
        restClient = createJerseyRestClientBuilder()
                .timeout(Duration.ofMillis(callTimeoutMs))
                .connectionPoolMaxSize(connectionPoolMaxSize)
                .build();
    }

    /**
     * Check if the configured proxy URI can be parsed and throws a PropertyConstraintViolationException if not.
     *
     * @param config                   the IAM configuration object we want to check
     * @param configurationEnvironment contains information about the plugin type and id
     * @param context                  current IAM configuration context
     * @param env                      object to access the plugin environment
     */
    @ConfigurationValidator
    static void checkProxyUri(PluginConfiguration config, ConfigurationEnvironment configurationEnvironment,
                              ConfigurationContext context, Environment env)
            throws ConfigurationException {
        // ofNullable makes an unset proxy URI skip the check entirely. flatMap maps a parsable
        // value to empty and an unparsable one to its URISyntaxException.
        final Optional<URISyntaxException> exception = Optional
                .ofNullable(StringPropertyValueReader.effectiveStringConfigValue(config, FIELD_PROXY_URI,
                        configurationEnvironment, context))
                .flatMap(FuturaeServerConfig::uriSyntaxError);
        if (exception.isPresent()) {
            // The parser's own message is appended after "Invalid URI: ", so the administrator
            // sees why parsing failed.
            throw new PropertyConstraintViolationException(FIELD_PROXY_URI, config, configurationEnvironment, context,
                    "Invalid URI: " + exception.get().getMessage());
        }
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getAuthApiKey() {
        return authApiKey;
    }

    public String getAdminApiKey() {
        return adminApiKey;
    }

    public String getBackEndUrl() {
        return backEndUrl;
    }

    public String getFrontEndUrl() {
        return frontEndUrl;
    }

    // Returns null before activation or on an instance built without calling
    // afterConfigActivation.
    public RestClient getRestClient() {
        return restClient;
    }

    private static Optional<URISyntaxException> uriSyntaxError(String uri) {
        try {
            new URI(uri);
            return Optional.empty();
        } catch (URISyntaxException e) {
            return Optional.of(e);
        }
    }

    private JerseyRestClient.JerseyRestClientBuilder createJerseyRestClientBuilder() {
        // Uses exactly one server URL, the back-end URL. Proxy settings are created only when
        // proxyUri is non-null, and they carry the optional login user and password. Request
        // bodies are sent chunked. Timeout and pool size are left for the caller to set.
        return JerseyRestClient.builder()
                .serverUrls(List.of(backEndUrl))
                .retryPolicy(NO_RETRY_POLICY)
                .keyStorePath(keyStorePath)
                .keyStorePassword(keyStorePassword)
                .trustStorePath(trustStorePath)
                .trustStorePassword(trustStorePassword)
                .proxySettings(proxyUri == null
                        ? null
                        : new RestClientProxySettings(URI.create(proxyUri), proxyLoginUser, proxyLoginPassword))
                .requestEntityProcessing(RequestEntityProcessing.CHUNKED);
    }

    private static NoRetryPolicyConfig createNoRetryPolicy() {
        // The no-retry configuration is built through PluginPropertyBuilderInitializer, not by
        // calling the builder directly.
        return PluginPropertyBuilderInitializer.builder(NoRetryPolicyConfig.NoRetryPolicyConfigBuilder.class).build();
    }
}
