/*
 * Chooses the ACR value for the ID Token by handing the requested ACR values and the client id to
 * the application flow selection settings. Those settings return an ACR-to-application mapping,
 * and this class keeps only that mapping's ACR. The result is logged at debug level when present
 * and returned as it is.
 */
package com.taldezo.iam.oauth2.domain.service.acr;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectDefaultAcrClaimConfig;
import com.taldezo.iam.oauth2.domain.model.acr.AcrToApplicationId;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2ApplicationFlowSelectionSettings;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

/**
 * Implementation of {@link OpenIdConnectIdTokenAcrSelection} that uses the ACR which the application flow selection settings map from the requested ACR
 * values.
 */
@LogicForConfig(OpenIdConnectDefaultAcrClaimConfig.class)
public class OpenIdConnectDefaultAcrClaimSelection implements OpenIdConnectIdTokenAcrSelection {

  private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectDefaultAcrClaimSelection.class);

  private final OAuth2ApplicationFlowSelectionSettings settings;

  @Inject
  public OpenIdConnectDefaultAcrClaimSelection(OAuth2ApplicationFlowSelectionSettings settings) {
    this.settings = settings;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<OpenIdConnectAcrValue> select(List<OpenIdConnectAcrValue> requestedAcrValues, OAuth2ClientId clientId) {
    // When the settings find no mapping, the result stays empty and is passed through unchanged.
    // The order of the requested values and the client id are both left to the settings to
    // interpret.
    Optional<OpenIdConnectAcrValue> acrValue = settings.mapRequestedAcrToAppId(
            requestedAcrValues,
            clientId
    ).map(AcrToApplicationId::getAcr);

    if (acrValue.isPresent()) {
      // The value is quoted for the log, and nothing is logged when no ACR was found.
      LOG.debug(String.format("Add ACR claim value %s into ID Token", LogUtil.quote(acrValue.get())));
    }
    return acrValue;
  }
}
