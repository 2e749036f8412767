/*
 * Reads the "sub" entry of the subject token as a string claim, unchanged.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtSubjectTokenSubjectClaimValueConfig;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * <p>
 * Extracts the {@code sub} claim value from the subject JWT token as-is.
 * </p>
 */
@LogicForConfig(OAuth2TokenExchangeJwtSubjectTokenSubjectClaimValueConfig.class)
public final class OAuth2TokenExchangeJwtSubjectTokenSubjectClaimValueExtractor implements
    OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue> {

  @Inject
  public OAuth2TokenExchangeJwtSubjectTokenSubjectClaimValueExtractor() {
    // Needed for injection
  }

  /**
   * Returns empty when "sub" is missing, null, or not a string. Unlike the client_id extractor, it
   * never throws.
   */
  @Override
  public Optional<StringClaimValue> extract(OAuth2TokenExchangeGrantRequest grantRequest,
      OAuth2TokenExchangeValidatedTokenData subjectTokenData) {
    // A numeric "sub" is not turned into text; it is filtered out.
    return Optional.ofNullable(subjectTokenData.data().get("sub"))
        .filter(String.class::isInstance)
        .map(String.class::cast)
        .map(StringClaimValue::stringClaimValue);
  }
}
