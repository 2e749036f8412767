/*
 * Supplies an HTTP signature certificate loader that fetches X.509 certificates from the URL given
 * as the keyId. The two properties are set by the plugin framework or through the builder. The
 * after-activation hook then turns them into one HTTP client and one X509CertificateHttpUrlLoader.
 * create hands that same loader to every request and ignores its request argument, so all requests
 * share one loader and its cache until the next activation replaces it.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.signature.key.HttpSignatureCertificateLoader;
import com.taldezo.iam.core.domain.model.http.signature.key.X509CertificateHttpUrlLoader;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Loads the certificate for an HTTP signature keyId.
 * The keyId must be an HTTP(S) URL indicating where the certificate is located.
 * The HTTP response body must contain a PEM, DER or base64-encoded DER X.509 certificate.
 * Certificates will be cached in memory, hence once a certificate is loaded it
 * will remain in the cache until IAM is restarted,
 * a configuration is activated or the maximum cache size is reached.
 */
@Plugin(
        description = "Loads the certificate for an HTTP signature keyId. The keyId must be an HTTP(S) URL indicating " +
                      "where the certificate is located. The HTTP response body must contain a PEM, DER or base64-encoded DER X.509 " +
                      "certificate. Certificates will be cached in memory, hence once a certificate is loaded it will remain in the " +
                      "cache until IAM is restarted, a configuration is activated or the maximum cache size is reached.",
        displayName = "HTTP Signature X.509 Certificate URL Loader"
)
@NoArgsConstructor
public final class HttpSignatureX509CertificateHttpUrlLoaderConfig implements HttpSignatureCertificateLoaderConfig {

  /**
   * Optional, with HttpClientConfig declared as the default. It is read only in the activation
   * hook, where createHttpClient builds the client the loader uses, so it must be non-null by
   * then.
   */
  @PluginProperty(
          description = "HTTP client used for the requests. It is recommended to use a trust store containing trusted certificates for HTTPs connections.",
          optional = true,
          displayName = "HTTP Client",
          defaultValue = HttpClientConfig.class
  )
  private HttpClientConfig httpClientConfig;

  /**
   * Passed unchanged to the loader; 0 is the lowest accepted value and, per the description,
   * disables caching. The builder constructor takes a plain int, so a builder caller who never
   * sets it gets 0 (no cache), not the 1000 default declared here.
   */
  @IntegerProperty(
          description = "Defines the maximum number of certificates that reside in the cache. This will limit the memory usage of this feature but may also have a performance trade-off. " +
                        "A regular X.509 certificate has a size of approximately 3kB. If the maximum number of certificates in the cache is reached, certificates that haven't been used recently or very " +
                        "often will be removed from the cache to make space for the newly cached certificate.<p>" +
                        "A maximum cache size of 0 disables the cache.</p>",
          displayName = "Maximum Cache Size",
          optional = true,
          defaultValue = 1000,
          minValue = 0,
          exampleValues = {
                  10,
                  100,
                  1000,
                  10000
          }
  )
  private int maximumCacheSize;

  /**
   * Not a plugin property; built only in the activation hook and returned by every call to create.
   * It is null until that hook has run.
   */
  private X509CertificateHttpUrlLoader certificateLoader;

  /**
   * Lombok generates the builder from this constructor's two parameters, so builder users and the
   * plugin properties set the same two fields.
   */
  @Builder
  public HttpSignatureX509CertificateHttpUrlLoaderConfig(HttpClientConfig httpClientConfig, int maximumCacheSize) {
    this.httpClientConfig = httpClientConfig;
    this.maximumCacheSize = maximumCacheSize;
  }

  /**
   * Returns the shared loader whatever the request is; called before activation, this returns
   * null.
   */
  @Override
  public HttpSignatureCertificateLoader create(HttpRequest request) {
    return certificateLoader;
  }

  /**
   * Runs after the configuration is activated, so each activation builds a fresh client and a
   * loader with an empty cache, replacing the previous one. Failures from createHttpClient or the
   * loader constructor (GeneralSecurityException, IOException) propagate out of the hook and leave
   * the previous loader in place.
   */
  @AfterConfigActivation
  void initializeHttpClientAndCertificateLoader() throws GeneralSecurityException, IOException {
    certificateLoader = new X509CertificateHttpUrlLoader(httpClientConfig.createHttpClient(), maximumCacheSize);
  }
}
