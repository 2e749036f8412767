/*
 * Reads the subject-token entry named by the config as a string collection, keeps the values the
 * configured filters allow, and returns them as a ClaimArray. This extractor never throws for bad
 * input: a wrong type, or a collection with no allowed values, is logged at info level and gives
 * an empty result. isAllowed and matchesAnyPattern supply the per-value filtering, and the config
 * and logger are fetched through their providers on each call.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.claims.ClaimArray;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimExtractionException;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtSubjectTokenStringArrayClaimValueConfig;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.common.domain.model.claims.ClaimArray.claimArray;

/**
 * Extracts some JSON String Array like data from a JSON Subject token Json Web Token
 * <p>
 * Extracts a {@link ClaimArray claim-array} from the subject-token. The value is expected to be a string-array or {@code null}.
 * Allowed values are filtered with {@link OAuth2TokenExchangeJwtSubjectTokenStringArrayClaimValueConfig#getValueFilters()}.
 * </p>
 */
@LogicForConfig(OAuth2TokenExchangeJwtSubjectTokenStringArrayClaimValueConfig.class)
public final class OAuth2TokenExchangeJwtSubjectTokenStringArrayClaimValueExtractor
    implements OAuth2TokenExchangeJwtClaimValueExtractor<ClaimArray> {

  /**
   * Supplies both the data name and the filter patterns; get() is called on each use.
   */
  private final Provider<OAuth2TokenExchangeJwtSubjectTokenStringArrayClaimValueConfig> config;
  private final Provider<IntegrationLoggerFactory> loggerFactory;

  @Inject
  public OAuth2TokenExchangeJwtSubjectTokenStringArrayClaimValueExtractor(
      Provider<OAuth2TokenExchangeJwtSubjectTokenStringArrayClaimValueConfig> config,
      Provider<IntegrationLoggerFactory> loggerFactory) {
    this.config = config;
    this.loggerFactory = loggerFactory;
  }

  @Override
  public Optional<ClaimArray> extract(OAuth2TokenExchangeGrantRequest grantRequest,
      OAuth2TokenExchangeValidatedTokenData subjectTokenData)
      throws OAuth2TokenExchangeJwtClaimExtractionException {

    // A missing key and a null value are both treated as absent, and nothing is logged.
    final Optional<Object> claimValue = Optional.ofNullable(
        subjectTokenData.data().get(config.get().getSubjectTokenDataName()));

    if (claimValue.isEmpty()) {
      return Optional.empty();
    }

    // A bare string or a mixed collection such as ["a", 1] fails this test and is ignored below.
    // An empty collection passes, because allMatch is vacuously true.
    if (claimValue.get() instanceof Collection<?> claimValues
        && claimValues.stream().allMatch(String.class::isInstance)) {

      // Each value is checked against the filters one by one, and every rejected value logs its
      // own debug line.
      final List<StringClaimValue> allowedClaimValues = claimValues.stream()
          .map(String.class::cast)
          .filter(this::isAllowed)
          .map(StringClaimValue::stringClaimValue)
          .toList();

      // Also hit by an empty source collection, even though it then logs that no value matched.
      if (allowedClaimValues.isEmpty()) {
        getLogger().info(
            String.format("Ignoring %s claim value: none of the values match the configured pattern(s).",
                logSafeQuote(config.get().getSubjectTokenDataName())));
        return Optional.empty();
      }

      // Even a single allowed value is wrapped as an array, unlike the audience extractor. With
      // filters ["r.*"] and values ["read", "x"], the result is ["read"].
      return Optional.of(claimArray(allowedClaimValues));
    }

    // A wrong type is logged and skipped rather than raised as an error.
    getLogger().info(
        String.format("Ignoring %s claim value: it is not a string-array.",
            logSafeQuote(config.get().getSubjectTokenDataName()))
    );

    return Optional.empty();
  }

  private boolean isAllowed(String claimValue) {
    // No filters means every value passes. Otherwise the value must fully match one pattern, so
    // "r" does not allow "read".
    if (config.get().getValueFilters().isEmpty() || matchesAnyPattern(claimValue)) {
      return true;
    }

    // Only the quoted claim name is logged, never the rejected value.
    getLogger().debug(String.format(
        "Ignoring one of the %s claim values: it does not match any of the configured patterns.",
        logSafeQuote(config.get().getSubjectTokenDataName())));
    return false;
  }

  private boolean matchesAnyPattern(String claimValue) {
    return config.get().getValueFilters().stream().anyMatch(pattern -> pattern.matcher(claimValue).matches());
  }

  private ELogger getLogger() {
    return loggerFactory.get().create(OAuth2TokenExchangeJwtSubjectTokenStringArrayClaimValueExtractor.class);
  }
}
