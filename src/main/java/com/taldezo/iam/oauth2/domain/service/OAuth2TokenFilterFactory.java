/*
 * Static builders for token-store filters. The base filter limits results to the OAUTH2 token type
 * id, and the server-specific variant also requires generic data element 12 to equal the
 * authorization server id.
 */
package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;

public final class OAuth2TokenFilterFactory {
  public static TokenFilter oAuth2TokenFilterForAs(AuthorizationServerId authorizationServerId) {
    // Builds a fresh base filter each call and then narrows it, so callers never share a filter
    // instance.
    return filterByAuthorizationServerId(oAuth2TokenFilter(), authorizationServerId);
  }

  public static TokenFilter oAuth2TokenFilter() {
    return new TokenFilter().filterType(KnownTokenTypes.OAUTH2.getId());
  }

  private static TokenFilter filterByAuthorizationServerId(TokenFilter tokenFilter, AuthorizationServerId authorizationServerId) {
    return tokenFilter.filterGenericDataElement12(authorizationServerId.id());
  }

  /**
   * Hide constructor.
   */
  private OAuth2TokenFilterFactory() {
  }
}
