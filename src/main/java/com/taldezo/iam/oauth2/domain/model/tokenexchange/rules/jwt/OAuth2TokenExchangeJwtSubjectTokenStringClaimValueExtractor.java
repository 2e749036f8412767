/*
 * Reads the subject-token entry named by the config and returns it as a string claim. It returns
 * empty when the entry is missing, null, or not a string.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtSubjectTokenStringClaimValueConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * <p>
 * Extracts a {@link StringClaimValue} from the subject-token by its name.
 * </p>
 */
@LogicForConfig(OAuth2TokenExchangeJwtSubjectTokenStringClaimValueConfig.class)
public final class OAuth2TokenExchangeJwtSubjectTokenStringClaimValueExtractor implements
    OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue> {

  private final Provider<OAuth2TokenExchangeJwtSubjectTokenStringClaimValueConfig> config;

  @Inject
  public OAuth2TokenExchangeJwtSubjectTokenStringClaimValueExtractor(
      Provider<OAuth2TokenExchangeJwtSubjectTokenStringClaimValueConfig> config) {
    this.config = config;
  }

  @Override
  public Optional<StringClaimValue> extract(OAuth2TokenExchangeGrantRequest grantRequest,
      OAuth2TokenExchangeValidatedTokenData subjectTokenData) {

    // A non-string value, such as a number or a list, is dropped silently rather than converted or
    // reported. The data name is read through the provider on each call.
    return Optional.ofNullable(subjectTokenData.data().get(config.get().getSubjectTokenDataName()))
        .filter(String.class::isInstance)
        .map(String.class::cast)
        .map(StringClaimValue::stringClaimValue);
  }
}
