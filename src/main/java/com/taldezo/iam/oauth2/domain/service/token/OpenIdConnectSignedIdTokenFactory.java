package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.token.OpenIdConnectIdTokenData;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCode;

import java.util.Optional;

/**
 * Produces signed OpenID Connect id_tokens for a client as strings. The hybrid-flow variant must
 * compute its hashes from exactly the values returned to the client, otherwise the client's hash
 * check on the id_token fails.
 */
public interface OpenIdConnectSignedIdTokenFactory {

  /**
   * Generates a signed OpenID Connect id_token
   *
   * @param tokenData user specific {@link OpenIdConnectIdTokenData}
   * @param client    the client {@link OAuth2Client}
   *
   * @return the signed id_token
   */
  String getSignedIdToken(OpenIdConnectIdTokenData tokenData, OAuth2Client client);

  /**
   * Generates a signed OpenID Connect id_token, with the correct hybrid flow information 'c_hash' / 's_hash' (see
   * https://openid.net/specs/openid-connect-core-1_0.html).
   *
   * @param tokenData               user specific {@link OpenIdConnectIdTokenData}
   * @param client                  the client {@link OAuth2Client}
   * @param hybridFlowAuthorization the {@link OAuth2AuthorizationCode} (required for "c_hash" and "s_hash" hashes according to the
   *                                hybrid flow specification)
   * @param accessTokenString       the access token string, if one is issued, to calculate the "at_hash" in the hybrid-flow
   *
   * @return the signed id_token
   */
  String getSignedIdTokenWithHybridFlowHashes(
      OpenIdConnectIdTokenData tokenData,
      OAuth2Client client,
      OAuth2AuthorizationCode hybridFlowAuthorization,
      Optional<String> accessTokenString);
}
