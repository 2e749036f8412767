/*
 * Accepts an ID token only when it carries no signature and its header names the algorithm "none".
 * Every other token is rejected with an info log entry. Neither plugin configuration nor the
 * client credentials take part in the decision.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectIdTokenSignatureValidator;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Plugin implementation for OIDC ID Token signature validation which just accepts unsigned ID
 * Tokens (with algorithm 'none').
 */
@Plugin(
    displayName = "OIDC No Signature Validator",
    description =
        "OpenID Connect ID Token signature validation plugin which only accepts unsigned ID Tokens"
            + " (with algorithm 'none').")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@NoArgsConstructor
public class OpenIDConnectNoSignatureValidator implements OpenIDConnectIdTokenSignatureValidator {

  private static final ELogger LOG = ELoggerFactory.getLogger(OpenIDConnectNoSignatureValidator.class);

  @Override
  public boolean validateIdTokenSignature(
      IdToken idToken, OAuth2ClientSideCredentials clientCredentials) {
    // The signed check runs first, so a signed token is rejected even when its header claims
    // "none". Only unsigned tokens reach the algorithm-name check below.
    if (idToken.isSigned()) {
      LOG.info("ID Token is signed but was expected to be unsigned.");
      return false;
    } else if (!idToken.signatureAlgorithmName().equalsIgnoreCase("none")) {
      // The name comparison ignores case, so "NONE" or "None" passes. An unsigned token naming any
      // other algorithm, such as "HS256", is logged with the quoted name and rejected.
      LOG.info(
          "ID Token does not have expected signature algorithm \"none\"; but instead has "
              + LogUtil.quote(idToken.signatureAlgorithmName()));
      return false;
    }
    // Reached only for an unsigned token whose algorithm name equals "none" in any letter case.
    return true;
  }
}
