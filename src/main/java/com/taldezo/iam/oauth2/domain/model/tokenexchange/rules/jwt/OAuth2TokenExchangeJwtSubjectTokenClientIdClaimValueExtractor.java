/*
 * Reads the "client_id" entry of the subject token as a string claim, and throws when it is absent
 * or not a string.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimExtractionException;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtSubjectTokenClientIdClaimValueConfig;

import jakarta.inject.Inject;

import java.util.Optional;

import static com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimExtractionException.tokenExchangeJwtClaimExtractionException;

/**
 * <p>
 * Extracts a {@link StringClaimValue} with the {@code client_id} from the subject-token.
 * </p>
 */
@LogicForConfig(OAuth2TokenExchangeJwtSubjectTokenClientIdClaimValueConfig.class)
public final class OAuth2TokenExchangeJwtSubjectTokenClientIdClaimValueExtractor implements
    OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue> {

  @Inject
  public OAuth2TokenExchangeJwtSubjectTokenClientIdClaimValueExtractor() {
    // Needed for injection
  }

  /**
   * Never returns empty. Every failure case is turned into an
   * OAuth2TokenExchangeJwtClaimExtractionException instead.
   */
  @Override
  public Optional<StringClaimValue> extract(OAuth2TokenExchangeGrantRequest grantRequest,
      OAuth2TokenExchangeValidatedTokenData subjectTokenData)
      throws OAuth2TokenExchangeJwtClaimExtractionException {
    // A missing key, a null value and a non-string value such as a number all end in the same
    // exception, whose message speaks only of a missing claim.
    final StringClaimValue clientId = Optional.ofNullable(subjectTokenData.data().get("client_id"))
        .filter(String.class::isInstance)
        .map(String.class::cast)
        .map(StringClaimValue::stringClaimValue)
        .orElseThrow(() -> tokenExchangeJwtClaimExtractionException(
            "Expected subject token to contain a 'client_id' claim but it did not."));

    // Wrapped in Optional only to satisfy the extractor interface. The value is always present at
    // this point.
    return Optional.of(clientId);
  }
}
