/*
 * Wraps the Apache HttpClient builders so callers can configure timeouts, TLS key and trust
 * material, hostname verification, proxy, redirects, connection reuse and authentication step by
 * step, then obtain a CloseableHttpClient. Most setters write straight into the shared
 * HttpClientBuilder or RequestConfig.Builder. TLS settings are instead collected in fields and
 * only turned into a TLS strategy by usingSslSocketFactory. That strategy must exist before
 * usingConnectionManager, and request-level settings take effect only when build runs. The needed
 * order is therefore: stores, private key password, trust strategy and hostname verifier, then
 * usingSslSocketFactory, then usingConnectionManager, then build.
 */
package com.taldezo.iam.core.misc.util.httpclient;

import com.taldezo.iam.base.misc.util.Base64Util;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.StandardCookieSpec;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.ConnectionReuseStrategy;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.apache.hc.core5.util.Timeout;

public class ApacheHttpClientBuilder {

    /**
     * Client key material. When it is set, usingSslSocketFactory also needs privateKeyPassword.
     */
    private KeyStore keyStore;

    private String privateKeyPassword;

    private KeyStore trustStore;

    /**
     * Both trustStrategy and hostnameVerifier stay null unless one of the using methods sets them,
     * and they are read only by usingSslSocketFactory.
     */
    private TrustStrategy trustStrategy;

    private HostnameVerifier hostnameVerifier;

    /**
     * Built by usingSslSocketFactory and required by usingConnectionManager.
     */
    private TlsSocketStrategy tlsSocketStrategy;

    /**
     * Shared by every setter, and build reuses it, so settings made after one build also reach the
     * next one.
     */
    private final HttpClientBuilder clientBuilder;

    private final RequestConfig.Builder requestConfigBuilder;

    public ApacheHttpClientBuilder() {
        clientBuilder = HttpClientBuilder.create();
        // Every client starts with the relaxed cookie policy. Later setters add to this same
        // request config builder.
        requestConfigBuilder = RequestConfig.custom().setCookieSpec(StandardCookieSpec.RELAXED);
    }

    public CloseableHttpClient build() {
        // The request config is assembled only here, so timeouts and redirect flags set earlier
        // all apply. Values set afterwards need another build.
        return clientBuilder.setDefaultRequestConfig(requestConfigBuilder.build())
                .build();
    }

    // Add the specified interceptor last to the protocol processing chain.
    public void addRequestInterceptor(HttpRequestInterceptor interceptor) {
        clientBuilder.addRequestInterceptorLast(interceptor);
    }

    /**
     * set to be used when requesting a connection from the connection manager.
     */
    ApacheHttpClientBuilder setConnectionManagerRequestTimeout(Duration connectTimeout) {
        requestConfigBuilder.setConnectionRequestTimeout(Timeout.of(connectTimeout));
        return this;
    }

    ApacheHttpClientBuilder setReadTimeout(Duration readTimeout) {
        // Bounds how long the client waits for response data after sending a request.
        requestConfigBuilder.setResponseTimeout(Timeout.of(readTimeout));
        return this;
    }

    ApacheHttpClientBuilder usingTrustAllCertificatesStrategy() {
        // Takes effect only if usingSslSocketFactory is called afterwards.
        trustStrategy = new TrustAllCertificatesTrustStrategy();
        return this;
    }

    /**
     * Reports every certificate chain as trusted, whatever the auth type.
     */
    private static class TrustAllCertificatesTrustStrategy implements TrustStrategy {
        @SuppressWarnings("NullableProblems") // FP (parameter, return value)
        @Override
        public boolean isTrusted(X509Certificate[] chain, String authType) {
            return true;
        }
    }

    ApacheHttpClientBuilder usingDefaultHostnameVerifier() {
        // The hostname verifier choices overwrite one another. The last one set before
        // usingSslSocketFactory is used.
        hostnameVerifier = new DefaultHostnameVerifier();
        return this;
    }

    ApacheHttpClientBuilder usingAllHostnameVerifier() {
        hostnameVerifier = new NoopHostnameVerifier();
        return this;
    }

    ApacheHttpClientBuilder usingKeyStore(InputStream keyStoreInputStream, String keyStorePassword, String keyStoreType) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {

        Objects.requireNonNull(keyStoreInputStream, "The keyStoreInputStream is null.");
        Objects.requireNonNull(keyStorePassword, "The keyStorePassword is null");

        // buildKeyStore closes the stream whether or not loading succeeds.
        keyStore = buildKeyStore(keyStoreInputStream, keyStoreType, keyStorePassword);
        return this;
    }

    ApacheHttpClientBuilder usingTrustStore(InputStream trustStoreInputStream, String trustStorePassword, String trustStoreType) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {

        Objects.requireNonNull(trustStoreInputStream, "The trustStoreInputStream is null.");
        Objects.requireNonNull(trustStorePassword, "The trustStorePassword is null");

        trustStore = buildKeyStore(trustStoreInputStream, trustStoreType, trustStorePassword);
        return this;
    }

    private KeyStore buildKeyStore(InputStream keyStoreInputStream, String keyStoreType, String keyStorePassword) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {

        Objects.requireNonNull(keyStoreInputStream, "The keyStoreInputStream is null.");
        Objects.requireNonNull(keyStorePassword, "The keyStorePassword is null");

        char[] keyStorePwdChars = keyStorePassword.toCharArray();
        // the stream is closed once the key store has been loaded
        try (InputStream ignored = keyStoreInputStream) {
            // A blank or null type falls back to JKS, otherwise the trimmed type is used, so "
            // PKCS12 " becomes PKCS12. An unknown type throws KeyStoreException.
            KeyStore aKeyStore = KeyStore.getInstance(StringUtils.isBlank(keyStoreType) ? "JKS" : keyStoreType.trim());
            // A wrong password or corrupt data surfaces from load as an IOException.
            aKeyStore.load(keyStoreInputStream, keyStorePwdChars);
            return aKeyStore;
        }
    }

    ApacheHttpClientBuilder setPrivateKeyPassword(String newPrivateKeyPassword) {
        // Read only by usingSslSocketFactory. Whenever a key store is configured, it must be set
        // before that call, or toCharArray fails on null.
        privateKeyPassword = newPrivateKeyPassword;
        return this;
    }

    /**
     * Used to determine how to validate the identity of the server when connecting to it over an SSL connection.
     */
    ApacheHttpClientBuilder usingSslSocketFactory() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {

        // Assembles the SSL context from whatever key store, trust store and strategy have been
        // set so far. Later changes to those fields do not affect the strategy built here.
        SSLContextBuilder contextBuilder = SSLContexts.custom();

        if (keyStore != null) {
            // Precondition: privateKeyPassword must be non-null when a key store is present.
            contextBuilder.loadKeyMaterial(keyStore, privateKeyPassword.toCharArray());
        }

        // With a trust store, both it and the strategy are loaded; without one, only the strategy
        // is passed.
        if (trustStore != null) {
            contextBuilder.loadTrustMaterial(trustStore, trustStrategy);
        }
        else {
            contextBuilder.loadTrustMaterial(trustStrategy);
        }

        SSLContext sslContext = contextBuilder.build();
        // Replaces any earlier strategy. This object is what usingConnectionManager hands to the
        // pool.
        tlsSocketStrategy = new DefaultClientTlsStrategy(sslContext, hostnameVerifier);
        return this;
    }

    /**
     * Sets a pooling connection manager using the configured TLS strategy and the given connect timeout as socket timeout.
     */
    ApacheHttpClientBuilder usingConnectionManager(Duration connectTimeout) {

        // Fails fast if usingSslSocketFactory has not run yet.
        Objects.requireNonNull(tlsSocketStrategy, "The tlsSocketStrategy is null.");

        // The same duration goes to the factory and becomes the socket read timeout, so a 10
        // second value also bounds each socket read at 10 seconds.
        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerFactory.createDefaultConnectionManager(tlsSocketStrategy, connectTimeout)
                .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(Timeout.of(connectTimeout)).build())
                .build();
        // Replaces any connection manager set before.
        clientBuilder.setConnectionManager(connectionManager);
        return this;
    }

    /**
     * set the {@link RequestConfig.Builder#setRedirectsEnabled(boolean)}
     * But also if {@code false}, disables the automatic processing of redirects in the HTTP protocol
     */
    ApacheHttpClientBuilder setRedirecting(boolean isRedirecting) {
        requestConfigBuilder.setRedirectsEnabled(isRedirecting);
        // Passing true only sets the flag and does not undo an earlier disableRedirectHandling, so
        // once disabled, redirects stay off for this builder.
        if (!isRedirecting) {
            clientBuilder.disableRedirectHandling();
        }
        return this;
    }

    /**
     * reuse strategy to {@link NoConnectionReuseStrategy}
     * <p>
     * Disables connection reuse. Connections are never considered reusable.
     */
    ApacheHttpClientBuilder usingReuseStrategyToNoReuse() {
        // Every connection is closed after its exchange, so each request opens a new one.
        clientBuilder.setConnectionReuseStrategy(new NoConnectionReuseStrategy());
        return this;
    }

    ApacheHttpClientBuilder usingProxy(String proxyHost, Integer proxyPort) {
        Objects.requireNonNull(proxyHost, "The proxyHost is null.");
        // Checked here because the port is unboxed for the HttpHost constructor, where a null
        // would raise a less descriptive NullPointerException.
        Objects.requireNonNull(proxyPort, "The proxyPort is null.");

        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        clientBuilder.setProxy(proxy);
        return this;
    }

    ApacheHttpClientBuilder usingProxy(@Nonnull String proxyHost,
                                       int proxyPort,
                                       @Nonnull String proxyUser,
                                       @Nullable String proxyPassword) {
        // The int port is boxed to reach the two-argument Integer overload, which sets the proxy
        // host.
        usingProxy(proxyHost, proxyPort);

        // Credentials are scoped to the proxy host and port only, and a null password is passed on
        // as a null char array.
        BasicCredentialsProvider credProvider = new BasicCredentialsProvider();
        // Set credentials for your proxy
        credProvider.setCredentials(new AuthScope(proxyHost, proxyPort),
                new UsernamePasswordCredentials(proxyUser, (proxyPassword != null) ? proxyPassword.toCharArray() : null));

        // Replaces any provider set earlier, including one from non-preemptive
        // setBasicAuthCredentials, and a later call of that method replaces this one.
        clientBuilder.setDefaultCredentialsProvider(credProvider);
        return this;
    }

    ApacheHttpClientBuilder setUserAgent(String userAgent) {
        clientBuilder.setUserAgent(userAgent);
        return this;
    }

    /**
     * @param username          - username for basic auth
     * @param password          - password for basic auth
     * @param preemptiveAuth    - true if we want to send the basic auth header with every request
     *                          false we answer only if the target server asks for it
     * @return {@link ApacheHttpClientBuilder}
     */
    public ApacheHttpClientBuilder setBasicAuthCredentials(String username, String password, boolean preemptiveAuth) {

        // Preemptive mode sends the header on every request without waiting for a challenge, and
        // it replaces any default headers set before.
        if (preemptiveAuth) {
            clientBuilder.setDefaultHeaders(Collections.singletonList(
                    new BasicHeader( HttpHeaders.AUTHORIZATION, "Basic " + Base64Util.encodeToString(getBasicAuthCredentials(username, password))))
            );
        } else {
            // Non-preemptive credentials are sent only in answer to a server challenge. AuthScope
            // with a null host and port -1 matches any host and port. The password must be
            // non-null here.
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password.toCharArray());
            BasicCredentialsProvider provider = new BasicCredentialsProvider();
            provider.setCredentials(new AuthScope(null, -1), credentials);
            clientBuilder.setDefaultCredentialsProvider(provider);
        }
        return this;
    }

    @Nonnull
    private static byte[] getBasicAuthCredentials(String username, String password) {
        // Joins username and password with a colon and encodes the result as UTF-8. User "a" and
        // password "b" give the bytes of "a:b", which the caller Base64-encodes behind the Basic
        // prefix.
        return String.format("%s:%s", username, password).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Installed by usingReuseStrategyToNoReuse. Because keepAlive returns false, the client closes
     * each connection after its response.
     */
    private static final class NoConnectionReuseStrategy implements ConnectionReuseStrategy {

        @Override
        public boolean keepAlive(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) {
            // always close connection
            return false;
        }
    }

}
