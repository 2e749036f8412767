/*
 * Immutable settings built through a Lombok builder; both the scope format and the issued
 * access-token lifetime must be non-null.
 */
package com.taldezo.iam.oauth2.domain.service.tokenexchange;

import com.taldezo.iam.oauth2.domain.model.claims.ScopeFormat;

import java.time.Duration;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
public class OAuth2TokenExchangeGrantJwtTokenIssuerSettings {

  @NonNull ScopeFormat scopeFormat;
  @NonNull Duration issuedAccessTokenLifetime;
}
