package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.oauth2.domain.model.OAuth2Language;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2AuthorizationSuccessResponse;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSession;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequest;

import java.util.Optional;

/**
 * Implementation specific responsibility of an OAuth_2 client communication
 */
public interface OAuth2ClientCommunicator {
  /**
   * Depending on implementation an authorization code request might need to be amended on an
   * access on the authorization create page. (PKCE, nonce, ...!). Normally the check is redundant
   * as the authorization create page renders always a new request and the code verifier must be
   * persisted for the communication in the following steps. If the code verifier (PKCE) is
   * configured as optional, it is not persisted in the user agent. In that case, a re-render is
   * needed in order to be able to transfer the code verifier to the callback step.
   *
   * @return true if the authorization create page requires a re-render, false otherwise
   */
  boolean needsFreshAuthzRequestOnAccess();

  /**
   * Builds the authorization code request for the client session in the user's language. Whether
   * the create page must call this again on each access is decided by
   * needsFreshAuthzRequestOnAccess.
   */
  OAuth2OidcAuthorizationRequest buildAndPrepareAuthzCodeRequest(
      OAuth2ClientSession clientSession, OAuth2Language userLanguage);

  /**
   * Retrieves the identity credential from the upstream authorization endpoint based on the given
   * authorization success response.
   *
   * @param clientSession the client session from the callback step
   * @param response OAuth2 authorization response from the upstream authorization server on the
   *     callback step
   * @return if present, the identity credential retrieved from the remote OAuth2/OpenID connect
   *     source host, else the credential could not be retrieved from the host
   */
  Optional<OAuth2Credential> getCredential(
      OAuth2ClientSession clientSession, OAuth2AuthorizationSuccessResponse response);
}
