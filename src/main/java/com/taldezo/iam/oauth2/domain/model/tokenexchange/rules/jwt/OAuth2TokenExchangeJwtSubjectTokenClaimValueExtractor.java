/*
 * Looks up the subject-token entry named by the config and converts it with
 * ClaimSerializationUtils.toJsonSerializable. The result is empty when the entry is missing, null,
 * or not convertible.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtSubjectTokenClaimValueConfig;
import com.taldezo.iam.oauth2.domain.service.claims.ClaimSerializationUtils;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * <p>
 * Extracts a {@link ClaimValue claim-value} from the subject-token by its name and converts it into a JSON-serializable
 * {@link ClaimValue}.
 * </p>
 */
@LogicForConfig(OAuth2TokenExchangeJwtSubjectTokenClaimValueConfig.class)
public final class OAuth2TokenExchangeJwtSubjectTokenClaimValueExtractor implements
    OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue> {

  private final Provider<OAuth2TokenExchangeJwtSubjectTokenClaimValueConfig> config;

  @Inject
  public OAuth2TokenExchangeJwtSubjectTokenClaimValueExtractor(
      Provider<OAuth2TokenExchangeJwtSubjectTokenClaimValueConfig> config) {
    this.config = config;
  }

  @Override
  public Optional<ClaimValue> extract(OAuth2TokenExchangeGrantRequest grantRequest,
      OAuth2TokenExchangeValidatedTokenData subjectTokenData) {

    // The data name is read through the provider on each call. flatMap lets the converter itself
    // return empty for values it cannot serialize.
    return Optional.ofNullable(subjectTokenData.data().get(config.get().getSubjectTokenDataName()))
        .flatMap(ClaimSerializationUtils::toJsonSerializable);
  }
}
