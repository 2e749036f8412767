/*
 * Holds the HTTP connection settings shared by CRL readers and turns them into one
 * CloseableHttpClient once configuration is activated. The settings come either from plugin
 * property injection through the no-argument constructor or from the full constructor used by
 * subclasses. preprocessConfiguration passes every setting to HttpClientBuilder in a single chain,
 * and subclasses reach the result only through getHttpClient. Until activation has run, that
 * getter returns null, so no fetch may happen before then.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.core.misc.util.httpclient.HttpClientBuilder;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * This abstract base class collects the connection options for a HTTP client and prepares the client.
 */
@NoArgsConstructor
@SuppressWarnings({"PMD.AvoidFinalLocalVariable", "PMD.ArrayIsStoredDirectly"})
public abstract class AbstractHTTPConnectionOptions {

    private static final int MIN_PORT = 1;
    // Short.MAX_VALUE * 2 + 1 = 32767 * 2 + 1 = 65535, the highest TCP port number.
    private static final int MAX_PORT = Short.MAX_VALUE * 2 + 1;
    private static final int DEFAULT_PROXY_PORT = 8080;
    private static final int SAMPLE_PROXY_PORT = 3182;
    // Used both as the example value and as the default for connectTimeout.
    private static final int DEFAULT_CONNECTION_TIMEOUT_SECS = 5;

    // Handed to the builder together with basicAuthPassword. Each may be null because both
    // properties are optional.
    @StringProperty(description = "Username used to fetch the CRL when a basic authentication is required the access the URL."
            + " Used in conjunction with property <code>basic-auth-password</code>.",
            optional = true,
            exampleValues = {"johndoe"})
    private String basicAuthUsername;

    @StringProperty(description = "Password used to fetch the CRL when basic authentication is required to access the URL."
            + " Used in conjunction with property <code>basic-auth-username</code>.",
            optional = true,
            isSensitive = true)
    private String basicAuthPassword;

    @StringProperty(
            description = "The http proxy host if connections to the specified URL must be made using a http proxy.",
            optional = true,
            exampleValues = {"gw.foo.bar", "192.168.12.13"})
    private String proxyHost;

    // Boxed so that an unset port stays null rather than 0, which would fall below MIN_PORT.
    @IntegerProperty(
            description = "The http proxy port if connections to the specified URL must be made using a http proxy.",
            optional = true,
            exampleValues = {DEFAULT_PROXY_PORT, SAMPLE_PROXY_PORT},
            minValue = MIN_PORT, maxValue = MAX_PORT)
    private Integer proxyPort;

    @StringProperty(
            description = "The user for authentication at the http proxy server. Using a http proxy does not necessarily "
                    + "make this property necessary. This depends on the proxy configuration.",
            optional = true,
            exampleValues = {"felix", "jdoe"})
    private String proxyLoginUser;

    @StringProperty(
            description = "The password for authentication at the http proxy server. Using a http proxy does not "
                    + "necessarily make this property necessary. This depends on the proxy configuration.",
            optional = true,
            isSensitive = true)
    private String proxyLoginPassword;

    // Goes to setAllowOnlyTrustedCerts. When it is false, the trust store settings below have no
    // effect, as the property text states.
    @BooleanProperty(
            description = "<p>Only allow connections to servers whose certificate is trusted.\n"
                    + "See documentation of property \"Trust Store Path\" for more information about what certificates are "
                    + "trusted.</p>\n"
                    + "<p><b>Security warning:</b> Trusting all certificates allows connections to adversarial hosts.\n"
                    + "Only disable this property for testing and integration setups.</p>",
            optional = true,
            defaultValue = "true")
    private boolean allowOnlyTrustedCerts;

    // Goes to setVerifyHostnames, independently of allowOnlyTrustedCerts, so each check can be
    // switched off on its own.
    @BooleanProperty(
            description = "<p>Enables hostname verification, i.e. the actual hostname must be the same as in the server"
                    + " certificate.</p>\n"
                    + "<p><b>Security warning:</b> Not verifying the hostname may allow connections to adversarial hosts,\n"
                    + "e.g. if they employ DNS spoofing. Only disable this property for testing and integration setups.</p>",
            optional = true,
            defaultValue = "true")
    private boolean verifyServerHostname;

    // The property framework checks that the file exists and is readable before it is injected. A
    // null value leaves the builder on the JVM's default trust sources.
    @FileProperty(description = "Keystore file name containing trusted certificate issuers"
            + " (and trusted certificates).\n"
            + "<p>If this property is <em>not defined</em> the following certificate issuers are trusted:\n"
            + "<ul>\n"
            + " <li>The list of issuers known to the Java VM if the system property \"javax.net.ssl.trustStore\" is not"
            + " defined.</li>\n"
            + " <li>The list of issuers in a keystore referenced by system property \"javax.net.ssl.trustStore\" if "
            + "defined in instance.properties using iam.java.opts</li>\n"
            + "</ul></p>\n"
            + "<p>If this property <em>is defined</em> then the following certificate issuers are trusted:\n"
            + "<ul>\n"
            + " <li>The list of issuers in the referenced truststore file and no others.</li>\n"
            + "</ul></p>"
            + "<p>This property is only relevant if the property \"Allow Only Trusted Certs\" is enabled.</p>",
            optional = true,
            exampleValues = {"truststore.jks", "/etc/airlock/truststore.jks"},
            assureExistence = true,
            assureReadable = true,
            isFile = true)
    private File trustStorePath;

    // Must be one of JKS or PKCS12, and must match the format of the file at trustStorePath for
    // the store to load.
    @StringProperty(description = "Identifies the type of the keystore.",
            optional = true,
            defaultValue = "JKS",
            allowedValues = { "JKS", "PKCS12" })
    private String trustStoreType;

    // How an empty or missing password behaves depends on the store type, as the property text
    // lists.
    @StringProperty(description = "The password used verify the authenticity of the trust store."
            + "<p>"
                + "\tDepending on the keystore type, leaving this property empty (or undefined) has a different effect:"
                + "\t<ul>"
                    + "\t\t<li>JKS: the keystore can be opened and used but the integrity of the keystore is not checked.</li>"
                    + "\t\t<li>PKCS12: an error occurs.</li>"
                + "\t</ul>"
            + "</p>",
            optional = true,
            isSensitive = true)
    private String trustStorePassword;

    // Converted with Duration.ofSeconds and passed to the builder as the connect timeout, so 5
    // becomes PT5S and 0 becomes a zero Duration. The property text states that zero is treated as
    // 60 seconds.
    @IntegerProperty(displayName = "Connect/Read Timeout [s]",
            description = "The connection and read timeout in seconds. A timeout value of zero is interpreted as "
                    + "60 seconds.",
            optional = true,
            exampleValues = DEFAULT_CONNECTION_TIMEOUT_SECS, minValue = 0,
            defaultValue = DEFAULT_CONNECTION_TIMEOUT_SECS)
    private int connectTimeout;

    // The regex allows only letters, digits, underscore and hyphen, so the name cannot contain
    // spaces, colons or line breaks when it is used as a header name.
    @StringProperty(
            description = "<p>When configured, all requests sent contain a header with the correlation ID with the " +
                "configured name.\n" +
                            "If no value or an empty value is specified, the correlation ID header is not sent.</p>\n" +
                          "<p>If the correlation ID is not defined, the correlation ID header is not included in " +
                "sent requests.</p>\n",
            optional = true,
            suggestedValues = "X-Correlation-ID",
            validationRegex = "[a-zA-Z0-9_-]+",
            displayName = "Correlation ID Header Name")
    private String correlationIdHeaderName;

    // Built once and shared by every fetch a subclass makes. It is null until
    // preprocessConfiguration has run.
    @Getter(value = AccessLevel.PROTECTED)
    private CloseableHttpClient httpClient;

    // Only stores the values. The client is still built by preprocessConfiguration, so an instance
    // made here is not usable until that method runs.
    public AbstractHTTPConnectionOptions(String basicAuthUsername, String basicAuthPassword, String proxyHost, Integer proxyPort,
            String proxyLoginUser, String proxyLoginPassword, boolean allowOnlyTrustedCerts, boolean verifyServerHostname,
            String correlationIdHeaderName, File trustStorePath, String trustStoreType, String trustStorePassword, int connectTimeout) {
        super();
        this.basicAuthUsername = basicAuthUsername;
        this.basicAuthPassword = basicAuthPassword;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyLoginUser = proxyLoginUser;
        this.proxyLoginPassword = proxyLoginPassword;
        this.allowOnlyTrustedCerts = allowOnlyTrustedCerts;
        this.verifyServerHostname = verifyServerHostname;
        this.correlationIdHeaderName = correlationIdHeaderName;
        this.trustStorePath = trustStorePath;
        this.trustStoreType = trustStoreType;
        this.trustStorePassword = trustStorePassword;
        this.connectTimeout = connectTimeout;
    }

    @AfterConfigActivation
    void preprocessConfiguration() throws InitializeException {
        try {
            // Every setter receives the raw field, including null for unset optional properties.
            // Defaults and validation for those nulls are left to HttpClientBuilder.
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
                    .setBasicAuthUsername(basicAuthUsername)
                    .setBasicAuthPassword(basicAuthPassword)
                    .build();
        } catch (GeneralSecurityException | IOException e) {
            // Failures from loading the trust store or setting up TLS become an
            // InitializeException, so the plugin fails at activation rather than on its first
            // fetch.
            throw new InitializeException("error initializing plugin", e);
        }
    }

}
