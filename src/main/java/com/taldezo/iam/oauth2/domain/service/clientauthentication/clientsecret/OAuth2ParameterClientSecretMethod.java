/*
 * Reads the client ID and the client secret from two request parameters whose names come from the
 * settings. Each lookup is independent, so either may be present without the other. A missing or
 * blank parameter yields empty.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ParameterClientSecretMethodConfig;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Method to query for the client ID and client secret by string parameters in the request.
 */
@LogicForConfig(OAuth2ParameterClientSecretMethodConfig.class)
public final class OAuth2ParameterClientSecretMethod implements OAuth2ClientSecretMethod {

  private final Provider<OAuth2ParameterClientSecretMethodSettings> settings;

  @Inject
  public OAuth2ParameterClientSecretMethod(Provider<OAuth2ParameterClientSecretMethodSettings> settings) {
    this.settings = settings;
  }

  @Override
  public Optional<String> getClientIdFromRequest(OAuth2HttpRequest request) {
    // The settings are fetched on every call. A whitespace-only value such as "  " is treated the
    // same as an absent parameter.
    return request
        .getParameter(settings.get().clientIdName())
        .filter(StringUtils::isNotBlank);
  }

  @Override
  public Optional<String> getClientSecretFromRequest(OAuth2HttpRequest request) {
    return request
        .getParameter(settings.get().parameterName())
        .filter(StringUtils::isNotBlank);
  }

  @Override
  public ClientAuthenticationMethod clientAuthenticationMethod() {
    // Returns the shared known constant for post-parameter client secrets, not a newly built
    // method.
    return KnownClientAuthenticationMethod.POST_PARAMETERS_CLIENT_SECRET;
  }
}
