/*
 * Value type for a user agent's session id; the factory creates a fresh 40-character random
 * alphanumeric id.
 */
package com.taldezo.iam.oauth2.domain.model.oidc;

import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

public record OidcUserAgentSessionId(String id) {

  public static OidcUserAgentSessionId generateRandomOidcUserAgentId(){
    return new OidcUserAgentSessionId(AlphanumericRandomStringGenerator.generateAlphanumericRandomString(40));
  }
}
