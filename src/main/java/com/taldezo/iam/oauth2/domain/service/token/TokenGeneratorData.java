/*
 * Immutable inputs for token generation. Lombok @Value supplies getters, and @AllArgsConstructor
 * supplies a constructor taking the six fields in declared order. Because it implements
 * OAuth2TokenClaimData, the same object can also be passed wherever claim data is expected.
 */
package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2ClaimSessionId;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenBinding;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.FieldDefaults;

/**
 * Standard set of data used to generate a {@link com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token}.
 */
@Value
@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class TokenGeneratorData implements OAuth2TokenClaimData {

  Date generationDate;
  Set<OAuth2Scope> scopes;
  Optional<OAuth2TokenBinding> binding;
  OAuth2ClientId clientId;
  OAuth2ClaimSessionId sessionId;
  /**
   * The wildcard lets claims with different value types share one list.
   */
  List<Claim<?>> claims;
}
