package com.taldezo.iam.oauth2.domain.service.acr;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectAcrMappingClaimConfig;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implementation of {@link OpenIdConnectIdTokenAcrSelection} with the following priorities when determining in what value to use in the
 * {@link com.taldezo.iam.oauth2.domain.model.token.IdToken#acr} as follows:
 *
 * <li>If the client has requested some ACR values via the {@code acr_values} request parameter, use the first of those which fulfills a flow condition
 * <li>If the client has not requested any ACR values or none of the requested values match a flow condition, use the first of those for which condition is
 * fulfilled.
 * <li>Otherwise, use the default ACR specified in {@link OpenIdConnectAcrMappingClaimConfig#getDefaultAcr()}
 */
@LogicForConfig(OpenIdConnectAcrMappingClaimConfig.class)
public final class OpenIdConnectFlowConditionToIdTokenAcrMappingSelection implements OpenIdConnectIdTokenAcrSelection {

  private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectFlowConditionToIdTokenAcrMappingSelection.class);

  private final List<OpenIdConnectFlowConditionAcr> flowConditionAcrs;
  private final OpenIdConnectAcrMappingClaimConfig config;

  @Inject
  public OpenIdConnectFlowConditionToIdTokenAcrMappingSelection(List<OpenIdConnectFlowConditionAcr> flowConditionAcrs,
                                                                OpenIdConnectAcrMappingClaimConfig config) {
    this.flowConditionAcrs = flowConditionAcrs;
    this.config = config;
  }

  /**
   * Select a ACR value to place into {@link com.taldezo.iam.oauth2.domain.model.token.IdToken#acr} claim
   *
   * @param requestedAcrValues list of acr values requested in authN request parameter {@code acr_values}. Provided acr values are sorted by preference in
   *   descending order.
   * @return selected ACR value or {@link Optional#empty()} if no flow condition is fulfilled and no default value is configured.
   */
  @Override
  public Optional<OpenIdConnectAcrValue> select(List<OpenIdConnectAcrValue> requestedAcrValues, OAuth2ClientId clientId) {
    // The later steps run only if the earlier ones are empty. For example, with configured
    // conditions for [b, c] both fulfilled, requested [x, c] gives c and requested [x] gives b.
    // With nothing fulfilled, the default is used. The stream, peek and findFirst chain only logs
    // the at-most-one selected value.
    return firstConditionFulfillingRequestedAcr(requestedAcrValues)
            .or(this::firstConditionFulfillingConfiguredAcr)
            .or(this::defaultAcrValue)
            .stream()
            .peek(openIdConnectAcrValue -> LOG.debug(String.format("Add ACR claim value %s into ID Token", LogUtil.quote(openIdConnectAcrValue))))
            .findFirst();
  }

  /**
   * @param requestedAcrValues requested acr values via the authN request
   * @return first of {@code requestedAcrValues} that is also contained in conditionFulfilledAcrs
   */
  private Optional<OpenIdConnectAcrValue> firstConditionFulfillingRequestedAcr(List<OpenIdConnectAcrValue> requestedAcrValues) {
    // Every configured condition is evaluated here, not just until the first one is fulfilled.
    List<OpenIdConnectAcrValue> conditionFulfilledAcrs = conditionFulfillingAcrs();

    // The requested order, which is in descending preference, decides the match, not the
    // configured order. Matching uses OpenIdConnectAcrValue equality, and an empty request list
    // yields empty.
    Optional<OpenIdConnectAcrValue> acrValue = requestedAcrValues.stream().filter(conditionFulfilledAcrs::contains).findFirst();
    if (acrValue.isPresent()) {
      LOG.debug("Requested ACR matches flow condition");
    }

    return acrValue;
  }

  /**
   * @return first ACR whose flow condition is fulfilled
   */
  private Optional<OpenIdConnectAcrValue> firstConditionFulfillingConfiguredAcr() {
    // All conditions are evaluated again here. The winner is the first in the injected list order.
    Optional<OpenIdConnectAcrValue> acrValue = conditionFulfillingAcrs().stream().findFirst();
    if (acrValue.isPresent()) {
      LOG.debug("No requested ACR satisfies flow condition, first matching flow condition is used");
    }
    return acrValue;
  }

  /**
   * Keeps the order of flowConditionAcrs and keeps duplicate values.
   */
  private List<OpenIdConnectAcrValue> conditionFulfillingAcrs() {
    return flowConditionAcrs.stream()
            .map(OpenIdConnectFlowConditionAcr::acrOnConditionFulfilled)
            .flatMap(acr -> acr.isPresent() ? Stream.of(acr.get()) : Stream.empty())
            .collect(Collectors.toList());
  }

  private Optional<OpenIdConnectAcrValue> defaultAcrValue() {
    // A null or empty default means no ACR is selected at all.
    if (config.getDefaultAcr() != null && !config.getDefaultAcr().isEmpty()) {
      Optional<OpenIdConnectAcrValue> acrValue = Optional.of(OpenIdConnectAcrValue.of(config.getDefaultAcr()));
      LOG.debug("No requested ACR satisfies flow condition and no flow condition has matched, use configured default ACR value");
      return acrValue;
    } else {
      return Optional.empty();
    }
  }
}
