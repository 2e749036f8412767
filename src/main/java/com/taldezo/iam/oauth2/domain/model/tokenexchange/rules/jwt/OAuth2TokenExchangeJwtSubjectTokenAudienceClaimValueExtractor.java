/*
 * Turns the "aud" entry of a validated subject token into a claim value, or none, for a
 * token-exchange rule. A single string is checked with OAuth2TokenExchangeTargetAudience.audience
 * and then passed through the configured value filters. A collection must hold only strings, and
 * every one must be a valid audience before any filtering happens. The allowed values come back as
 * one StringClaimValue when a single value is left, or as a ClaimArray when two or more are left.
 * Any other shape of "aud" raises an extraction exception. The config and logger factory are
 * fetched through their providers on every use rather than being held.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.common.domain.model.claims.ClaimArray;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTargetAudience;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimExtractionException;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtSubjectTokenAudienceClaimValueConfig;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.common.domain.model.claims.ClaimArray.claimArray;
import static com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimExtractionException.tokenExchangeJwtClaimExtractionException;

/**
 * <p>
 * Extracts the "aud" claim value from a subject-token, either as a single {@link StringClaimValue} or as a
 * {@link ClaimArray claim-array}. The "aud" value is expected to be a string or string-array.
 * Allowed values of the "aud" claim are filtered with {@link OAuth2TokenExchangeJwtSubjectTokenAudienceClaimValueConfig#getValueFilters()}.
 * </p>
 */
@LogicForConfig(OAuth2TokenExchangeJwtSubjectTokenAudienceClaimValueConfig.class)
public final class OAuth2TokenExchangeJwtSubjectTokenAudienceClaimValueExtractor implements
    OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue> {

  /**
   * Supplies the value filter patterns; isAllowed and matchesAnyPattern call get() on each use.
   */
  private final Provider<OAuth2TokenExchangeJwtSubjectTokenAudienceClaimValueConfig> config;
  private final Provider<IntegrationLoggerFactory> loggerFactory;

  @Inject
  public OAuth2TokenExchangeJwtSubjectTokenAudienceClaimValueExtractor(
      Provider<OAuth2TokenExchangeJwtSubjectTokenAudienceClaimValueConfig> config,
      Provider<IntegrationLoggerFactory> loggerFactory) {
    this.config = config;
    this.loggerFactory = loggerFactory;
  }

  @Override
  public Optional<ClaimValue> extract(OAuth2TokenExchangeGrantRequest grantRequest,
      OAuth2TokenExchangeValidatedTokenData subjectTokenData)
      throws OAuth2TokenExchangeJwtClaimExtractionException {

    // A missing "aud" key and a null value are both treated as absent.
    final Optional<Object> subjectTokenAudienceClaimValue = Optional.ofNullable(
        subjectTokenData.data().get("aud"));

    if (subjectTokenAudienceClaimValue.isEmpty()) {
      // A token without "aud" gives no claim, not an error.
      return Optional.empty();
    }

    if (subjectTokenAudienceClaimValue.get() instanceof String stringValue) {

      // Validity is checked before filtering, so an invalid audience throws even if no filter
      // would have allowed it.
      final Optional<OAuth2TokenExchangeTargetAudience> audience = OAuth2TokenExchangeTargetAudience.audience(
          stringValue);

      if (audience.isEmpty()) {
        throw tokenExchangeJwtClaimExtractionException(
            "The subject token \"aud\" data is not a valid audience value.");
      }

      // A valid string that no filter matches yields empty rather than an exception.
      return Optional.of(stringValue)
          .filter(this::isAllowed)
          .map(StringClaimValue::stringClaimValue);
    }

    // allMatch is true for an empty collection, so [] reaches the empty-result path below. A
    // collection holding any non-string, such as [1, "a"], fails this test and ends in the final
    // throw.
    if (subjectTokenAudienceClaimValue.get() instanceof Collection<?> values
        && values.stream().allMatch(String.class::isInstance)) {

      final List<String> stringValues = values.stream()
          .map(String.class::cast)
          .toList();

      // A single invalid entry rejects the whole array, whether or not that entry would pass the
      // filters.
      final boolean arrayIsValid = stringValues.stream()
          .map(OAuth2TokenExchangeTargetAudience::audience)
          .allMatch(Optional::isPresent);

      if (!arrayIsValid) {
        throw tokenExchangeJwtClaimExtractionException(
            "The subject token \"aud\" data is not a valid audience value.");
      }

      // With filters ["a.*"] and aud ["ab", "c"], only "ab" is kept here.
      final List<StringClaimValue> claimValues = stringValues.stream()
          .filter(this::isAllowed)
          .map(StringClaimValue::stringClaimValue)
          .toList();

      if (claimValues.isEmpty()) {
        return Optional.empty();
      }

      // One remaining value is returned as a plain string claim, so ["ab", "c"] filtered down to
      // "ab" comes out as "ab" and not as ["ab"].
      if (claimValues.size() == 1) {
        return Optional.of(claimValues.getFirst());
      }

      return Optional.of(claimArray(claimValues));
    }

    // Reached for numbers, maps, booleans and similar values, and for collections that contain
    // non-strings.
    throw tokenExchangeJwtClaimExtractionException(
        "The subject token \"aud\" data is neither a string nor a string array.");
  }

  /**
   * Accepts every value when no filters are configured; otherwise a value must fully match at
   * least one pattern.
   */
  private boolean isAllowed(String claimValue) {
    if (config.get().getValueFilters().isEmpty() || matchesAnyPattern(claimValue)) {
      return true;
    }

    // The rejected value itself is not written to the log.
    getLogger().debug(
        "Ignoring one of the \"aud\" claim values: it does not match any of the configured patterns.");
    return false;
  }

  private boolean matchesAnyPattern(String claimValue) {
    // matches() needs the whole value to match, so a pattern "a" rejects "ab".
    return config.get().getValueFilters().stream().anyMatch(pattern -> pattern.matcher(claimValue).matches());
  }

  private ELogger getLogger() {
    return loggerFactory.get().create(OAuth2TokenExchangeJwtSubjectTokenAudienceClaimValueExtractor.class);
  }
}
