/*
 * Configures an HTTP client for mutual TLS, in which the client presents a certificate from a
 * keystore, on top of the settings inherited from HttpClientConfig. The plugin annotations expose
 * the keystore path, type and passwords in the "Security Settings" group. getHttpClientBuilder
 * starts from the superclass builder and adds the keystore values, always passing true to
 * setAllowOnlyTrustedCerts. The package-private constructor, reached through the Lombok builder
 * builderWithClientAuth, forwards the shared settings to the superclass and fills in a missing
 * keystore type.
 */
package com.taldezo.iam.core.misc.util.httpclient;

import com.taldezo.iam.core.application.configuration.basicauth.BasicAuthCredentialsConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.io.IOException;

@Plugin(
        displayName = "HTTP Client With Client Certificate",
        description = "A HTTP client for HTTPS connections where both the server and the client are authenticated using "
                + "certificates (also known as mutual authentication)."
)
@Groups(
        groupSequence = {
                "Basic Settings",
                "Proxy Settings",
                "Security Settings"
        },
        openGroups = "Basic Settings"
)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class HttpClientWithClientAuthConfig extends HttpClientConfig {

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    private boolean allowOnlyTrustedCerts;

    // Mandatory keystore file holding the client key pair; the property declares that the file
    // must exist, be readable and be a regular file.
    @FileProperty(
            description = "The keystore file name containing the client certificate including both private and "
                    + "public key.",
            optional = false,
            exampleValues = {"keystore.jks", "/etc/airlock/keystore.jks"},
            assureExistence = true,
            assureReadable = true,
            isFile = true
    )
    @GroupProperty(groupIdentifier = "Security Settings")
    private File keyStorePath;

    // Reuses the TrustStoreType enum, and getHttpClientBuilder passes only its name() to the
    // builder. JKS is the default both here and in the constructor.
    @EnumProperty(
            description = "Identifies the type of the keystore.",
            optional = true,
            defaultValue = "JKS"
    )
    @GroupProperty(groupIdentifier = "Security Settings")
    private TrustStoreType keyStoreType;

    // Sensitive and optional, and passed to the builder unchanged, so the builder may receive null
    // when no password was configured.
    @StringProperty(
            description = "The password used to check the integrity of the keystore, or to unlock the keystore.<p>"
                    + "\tThe password must be provided if a key store is specified.</p>",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = "Security Settings")
    private String keyStorePassword;

    // Only needed when the private key has its own password; null is forwarded as is.
    @StringProperty(
            description = "The password to access the private key in the keystore stored at the key store path, in "
                    + "case the private key is password protected.",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = "Security Settings")
    private String privateKeyPassword;

    @Override
    public HttpClientBuilder getHttpClientBuilder() throws IOException {
        // Extends the superclass builder rather than replacing it, so the inherited trust store,
        // proxy and timeout settings stay in effect. keyStoreType must be non-null here. The
        // configuration default is JKS, and the builder constructor applies JKS when given none.
        return super.getHttpClientBuilder()
                .setKeyStore(this.keyStorePath)
                .setKeyStoreType(this.keyStoreType.name())
                .setKeyStorePassword(this.keyStorePassword)
                .setPrivateKeyPassword(this.privateKeyPassword)
                .setAllowOnlyTrustedCerts(true);
    }

    // Lombok generates HttpClientWithClientAuthConfigBuilder, started by builderWithClientAuth(),
    // with one setter per parameter of this constructor.
    @Builder(builderClassName = "HttpClientWithClientAuthConfigBuilder", builderMethodName = "builderWithClientAuth")
    HttpClientWithClientAuthConfig(
            int connectTimeout, int readTimeout, BasicAuthCredentialsConfig basicAuthCredentialsConfig,
            boolean preemptiveBasicAuth, String bearerToken, boolean verifyServerHostname,
            File trustStorePath, TrustStoreType trustStoreType, String trustStorePassword,
            String proxyHost, Integer proxyPort, String proxyLoginUser, String proxyLoginPassword,
            String userAgent, String correlationIdHeaderName, File keyStorePath, TrustStoreType keyStoreType,
            String keyStorePassword, String privateKeyPassword
    ) {
        // Passes a literal false as the seventh superclass argument, just after
        // verifyServerHostname, so callers of this builder cannot set that value.
        super(
                connectTimeout, readTimeout, basicAuthCredentialsConfig, preemptiveBasicAuth,
                bearerToken, verifyServerHostname, false, trustStorePath, trustStoreType, trustStorePassword,
                proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword, userAgent, correlationIdHeaderName
        );
        this.keyStorePath = keyStorePath;
        // Falling back to JKS here keeps keyStoreType.name() in getHttpClientBuilder from throwing
        // a NullPointerException when the builder left the type unset.
        this.keyStoreType = keyStoreType != null ? keyStoreType : TrustStoreType.JKS;
        this.keyStorePassword = keyStorePassword;
        this.privateKeyPassword = privateKeyPassword;
    }
}
