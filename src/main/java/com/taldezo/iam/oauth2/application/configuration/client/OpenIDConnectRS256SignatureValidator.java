/*
 * Checks RS256-signed ID tokens against public keys published at a remote JWKS URL. After
 * configuration activation, instantiateKeyLoader builds one key loader from the configured HTTP
 * client, and all later validations share it. Each validation then wraps that loader in a
 * JwksSignatureValidator for the configured URL, selects a key by the token's key ID, and verifies
 * only when the token header and the key's verifier both use RS256. Tokens without a signed JWT,
 * unsuitable keys and FailureException from key loading all give false. keyLoader must be set, by
 * activation or by setKeyLoader, before any validation.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmRsa;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;
import com.taldezo.iam.common.domain.service.jwt.jwks.JwksSignatureValidator;
import com.taldezo.iam.common.domain.service.jwt.signature.HttpClientRemoteJWKSetLoader;
import com.taldezo.iam.common.domain.service.jwt.signature.RemoteJWKSetLoader;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectIdTokenSignatureValidator;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.google.common.annotations.VisibleForTesting;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.time.Duration;

/** Plugin implementation for OIDC ID Token signature validation with RS256 algorithm. */
@Plugin(
    displayName = "OIDC RS256 Signature Validator",
    description = "OpenID Connect ID Token signature validation plugin for RS256 signatures.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@NoArgsConstructor
public class OpenIDConnectRS256SignatureValidator implements OpenIDConnectIdTokenSignatureValidator {
  private static final ELogger LOG =
      ELoggerFactory.getLogger(OpenIDConnectRS256SignatureValidator.class);

  /** Time how long the public keys from remote should be cached. */
  private static final Duration REMOTE_JWK_REFRESH_TIME = Duration.ofDays(7);

  /**
   * Parsed with URI.create on every validation rather than when configured. A value that is not a
   * valid URI throws IllegalArgumentException at that point, and validateJwt does not catch it.
   */
  @StringProperty(
      description =
          "URL of the remote JWKS endpoint publishing the public keys used for "
              + "ID Token RS256 signature validation. This is used for OpenID Connect providers that cycle public keys (eg. Google)."
              + "<p>The remote public key should be presented according to the 'JSON Web Key' specification otherwise the "
              + "parsing may fail.",
      optional = false,
      exampleValues = {
        "https://auth-server.example/auth/rest/oauth2/authorization-servers/asId/jwks",
        "https://www.googleapis.com/oauth2/v2/certs",
        "https://www.googleapis.com/oauth2/v3/certs",
        "https://login.microsoftonline.com/common/discovery/v2.0/keys",
        "https://login.windows.net/common/discovery/keys",
        "https://login.salesforce.com/id/keys",
      })
  private String remoteKeyLocation;

  /**
   * Used only in instantiateKeyLoader, to build the HTTP client that fetches the key set.
   */
  @PluginProperty(
      displayName = "HTTP Client",
      description = "Configuration for the HTTP client used to fetch the remote public key.",
      optional = false)
  private HttpClientConfig httpClient;

  // instantiated after configuration of this plugin is completed
  private RemoteJWKSetLoader keyLoader;

  /**
   * This constructor sets only the two properties and leaves keyLoader null until the activation
   * hook or setKeyLoader runs.
   */
  @Builder
  public OpenIDConnectRS256SignatureValidator(String remoteKeyLocation, HttpClientConfig httpClient) {
    this.remoteKeyLocation = remoteKeyLocation;
    this.httpClient = httpClient;
  }

  /**
   * Runs after configuration is active, so httpClient is populated. The loader it creates keeps
   * fetched keys for REMOTE_JWK_REFRESH_TIME (seven days) across all validations.
   */
  @AfterConfigActivation
  void instantiateKeyLoader() throws GeneralSecurityException, IOException {
    keyLoader =
        new HttpClientRemoteJWKSetLoader(
            httpClient.createHttpClientForDomainClasses(), REMOTE_JWK_REFRESH_TIME);
  }

  @Override
  public boolean validateIdTokenSignature(
      IdToken idToken, OAuth2ClientSideCredentials clientCredentials) {
    // The client credentials are not used. A token that yields no signed JWT is rejected through
    // orElse(false) without contacting the key endpoint.
    return idToken.getSignedJWT().map(this::validateJwt).orElse(false);
  }

  private boolean validateJwt(JsonWebSignatureToken jwt) {
    try {
      // A new validator is built per call. Any state carried between calls lives in the shared
      // keyLoader.
      final JwksSignatureValidator jwksSignatureValidator =
          new JwksSignatureValidator(keyLoader, URI.create(remoteKeyLocation));

      // The header's key ID selects the key. The lambda returns false when the key offers no
      // verifier, when the token's header algorithm is not RS256 (the first filter ignores the
      // verifier and tests only the token), or when the verifier does not list RS256. Only after
      // all three checks pass does it verify the signature.
      return jwksSignatureValidator.validateSignature(
          jwt.header().keyId(),
          key ->
              key.verifier()
                  .filter(verifier -> isSignedWithRS256Algorithm(jwt))
                  .filter(OpenIDConnectRS256SignatureValidator::containsRS256Algorithm)
                  .map(verifier -> verifier.verify(jwt))
                  .orElse(false));
    } catch (FailureException e) {
      // Only FailureException is caught here. It is logged as a warning with the cause, and the
      // token is treated as invalid.
      LOG.warn(
          LogTypes.PLUGIN_INFO,
          "Remote signature key update failed due to a caching problem.",
          e);
      return false;
    }
  }

  @VisibleForTesting
  void setKeyLoader(RemoteJWKSetLoader keyLoader) {
    this.keyLoader = keyLoader;
  }

  /**
   * Also logs at debug level when it rejects a verifier, so the reason for a false result can be
   * traced.
   */
  private static boolean containsRS256Algorithm(JwsVerifier verifier) {
    final boolean containsRS256Algorithm =
        verifier.supportedJWSAlgorithms().contains(JwsAlgorithmRsa.RS256);

    if (!containsRS256Algorithm) {
      LOG.debug("JWT validation failed because the JWT verifier does not support the RS256 algorithm.");
    }

    return containsRS256Algorithm;
  }

  private static boolean isSignedWithRS256Algorithm(JsonWebSignatureToken jwt) {
    // Compares case-sensitively against the string form of RS256, so a header algorithm spelled
    // "rs256" is rejected.
    final boolean isRS256signed = JwsAlgorithmRsa.RS256.toString().equals(jwt.header().algorithmName());

    if (!isRS256signed) {
      LOG.debug("JWT validation failed because it is not signed with the RS256 algorithm.");
    }

    return isRS256signed;
  }
}
