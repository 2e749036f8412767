/*
 * Contract for choosing the ID Token ACR value from the requested ACR values and the client id. An
 * empty result means no value was chosen.
 */
package com.taldezo.iam.oauth2.domain.service.acr;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;

import java.util.List;
import java.util.Optional;

public interface OpenIdConnectIdTokenAcrSelection {

  Optional<OpenIdConnectAcrValue> select(List<OpenIdConnectAcrValue> requestedAcrValues, OAuth2ClientId clientId);
}
