/*
 * Picks the application id that drives an OAuth2 flow from three sources in a fixed order. An
 * ACR-to-application mapping returned by the settings for the requested ACR values and client
 * comes first. The client's configured target flow id comes next, and the injected default
 * supplier comes last. Both dependencies are set once in the constructor, and select reads them
 * without changing anything.
 */
package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.acr.AcrToApplicationId;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2ApplicationFlowSelectionSettings;

import jakarta.inject.Inject;

import java.util.List;
import java.util.function.Supplier;

import lombok.Builder;

/**
 * Encapsulates the logic to select the relevant target application id based on the requested ACRs by the
 * OAuth2ClientApplication
 */
public final class OAuth2ApplicationFlowSelection {

  private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ApplicationFlowSelection.class);

  private final OAuth2ApplicationFlowSelectionSettings settings;
  private final Supplier<ApplicationId> defaultApplicationIdProvider;

  @Inject
  @Builder
  public OAuth2ApplicationFlowSelection(
      OAuth2ApplicationFlowSelectionSettings settings,
      Supplier<ApplicationId> defaultApplicationIdProvider) {
    this.settings = settings;
    this.defaultApplicationIdProvider = defaultApplicationIdProvider;
  }

  public ApplicationId select(
      List<OpenIdConnectAcrValue> requestedAcrValues, OAuth2ClientId clientId) {
    // Only the first element of what the settings return is used, so the settings' ordering
    // decides between several matching ACRs. The client target flow is looked up only when no ACR
    // matched. The default supplier is invoked only when both lookups are empty.
    return settings
        .mapRequestedAcrToAppId(requestedAcrValues, clientId)
        .stream()
        .findFirst()
        .map(AcrToApplicationId::getAuthenticationFlowId)
        .or(() -> settings.getTargetFlowId(clientId))
        .orElseGet(defaultApplicationIdProvider);
  }
}
