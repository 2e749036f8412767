/*
 * Checks an ID token's HS256 signature with a shared key: the configured static key when it is not
 * blank, otherwise the client's secret. validateIdTokenSignature gets the key through getKey and
 * passes it to the token's own HS256 check. The only state is the optional static key.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectIdTokenSignatureValidator;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.annotations.VisibleForTesting;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/** Plugin implementation for OIDC ID Token signature validation with HS256 algorithm. */
@Plugin(
    displayName = "OIDC HS256 Signature Validator",
    description = "OpenID Connect ID Token signature validation plugin for HS256 signatures.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OpenIDConnectHS256SignatureValidator implements OpenIDConnectIdTokenSignatureValidator {

  /**
   * The 32-character minimum applies only to this configured value. When it is blank, the client
   * secret is used instead, and nothing here checks that secret's length.
   */
  @StringProperty(
      description =
          "Static key to use in place of the client secret. "
              + "Must be at least 32 characters long. "
              + "If left blank, the client secret is used as signature key and SHOULD be "
              + "manually verified to be at least 32 characters long.",
      optional = true,
      minLength = 32,
      isSensitive = true)
  private String staticKey;

  @Override
  public boolean validateIdTokenSignature(
      IdToken idToken, OAuth2ClientSideCredentials clientCredentials) {
    // The key is resolved on every call, so a static key set later through setStaticKey takes
    // effect on the next validation.
    final String signatureKey = getKey(clientCredentials);
    return idToken.validateHS256Signature(signatureKey);
  }

  private String getKey(OAuth2ClientSideCredentials clientCredentials) {
    // isNotBlank treats null, empty and whitespace-only values as unset. For example, "   " falls
    // back to the client secret rather than being used as the key.
    if (StringUtils.isNotBlank(staticKey)) {
      return staticKey;
    }

    // When there is no static key and no client secret, this throws IllegalArgumentException
    // instead of returning false. Callers then get an exception rather than a failed validation.
    return clientCredentials.clientSecret().orElseThrow(
        () -> new IllegalArgumentException("Client secret missing. Unable to validate signature.")
    );
  }

  @VisibleForTesting
  void setStaticKey(String staticKey) {
    this.staticKey = staticKey;
  }
}
