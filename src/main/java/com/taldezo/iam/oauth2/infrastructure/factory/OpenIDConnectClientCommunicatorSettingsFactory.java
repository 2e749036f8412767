/*
 * Builds the settings an OpenID Connect client communicator uses to form authorization and token
 * requests. It reads endpoints, client credentials, scopes, prompt values, claim requests and
 * custom parameters from the client settings and normalises some of them on the way. Prompt
 * strings are mapped to PromptValue constants, the openid scope is ensured, and custom parameter
 * values are resolved to strings through the plugin converter. Claim requests are mapped by
 * ClaimRequestSettingsFactory.
 */
package com.taldezo.iam.oauth2.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.OpenIDConnectSsoFlowClientSettingsBase;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectAuthorizationRequestParameterConfig;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectClientCommunicatorSettings;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectClientCommunicatorSettingsImpl;
import com.taldezo.iam.oauth2.domain.model.codegrant.PromptValue;
import com.taldezo.iam.oauth2.domain.service.client.OAuth2RedirectUriService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public final class OpenIDConnectClientCommunicatorSettingsFactory
{
  private OpenIDConnectClientCommunicatorSettingsFactory()
  {
  }

  public static OpenIDConnectClientCommunicatorSettings initCommunicatorSettings(OpenIDConnectSsoFlowClientSettingsBase config,
                                                                                 OAuth2RedirectUriService redirectUriService,
                                                                                 PluginConfigToLogic toLogic)
  {
    // Each prompt string is upper-cased with Locale.ENGLISH, so the result does not depend on the
    // default locale, and is then matched by exact constant name: "select_account" becomes
    // "SELECT_ACCOUNT". A string with no matching PromptValue makes valueOf throw
    // IllegalArgumentException, and the whole build fails.
    final List<PromptValue> promptValues = config.getPrompt()
                                                 .stream()
                                                 .map(p -> p.toUpperCase(Locale.ENGLISH))
                                                 .map(PromptValue::valueOf)
                                                 .toList();
    // Endpoint URIs are suppliers parsed only when read, so a malformed URL fails at that point,
    // not here; scopes pass through addOpenidScope.
    return OpenIDConnectClientCommunicatorSettingsImpl.oidcClientCommunicatorSettingsBuilder()
                                                      .clientId(OAuth2ClientId.oAuth2ClientId(config.getClientId()))
                                                      .redirectURI(redirectUriService.redirectUri())
                                                      .authorizationEndpointURI(() -> URI.create(config.getAuthorizationEndpointURL()))
                                                      .pushedAuthorizationRequestEndpointURI(config::getPushedAuthorizationRequestEndpointURL)
                                                      .tokenEndpointURI(() -> URI.create(config.getTokenEndpointURL()))
                                                      .clientCredentials(config.getClientCredentials())
                                                      .scopeToRequest(addOpenidScope(config.getScopesToRequest()))
                                                      .authorizationCodeExchangeRequestMethod(config.getAccessTokenRequestMethod().logic())
                                                      .includeLanguageParameter(config.isIncludeLanguageParameter())
                                                      .maxAuthenticationAge(config.getMaxAuthenticationAge())
                                                      .promptValues(promptValues)
                                                      .acrValuesClaim(config.getAcrValuesClaim())
                                                      .claimRequest(ClaimRequestSettingsFactory.mapClaimRequestSettings(config.getClaimsToRequest()))
                                                      .includeNonce(config.isIncludeNonce())
                                                      .customParameters(resolveRequestParameters(config.getCustomAuthorizationRequestParameters(),
                                                                                                 toLogic))
                                                      .pkceChallengeMethod(config.pkceChallengeMethod())
                                                      .build();
  }

  /**
   * Ensures the requested scopes include openid. The check is an exact, case-sensitive match. When
   * openid already appears, the same list is returned untouched; otherwise a new list is built
   * with openid first. Example: [profile, email] gives [openid, profile, email], while [email,
   * openid] is returned as is.
   */
  private static List<String> addOpenidScope(List<String> scopes)
  {
    if(scopes.contains("openid"))
    {
      return scopes;
    }
    final List<String> scopesWithOpenid = new ArrayList<>(scopes.size() + 1);
    scopesWithOpenid.add("openid");
    scopesWithOpenid.addAll(scopes);
    return scopesWithOpenid;
  }

  /**
   * Resolves custom authorization request parameters into a map from parameter name to values, and
   * null or an empty list gives an empty map. Each value config is converted to a ValueProvider
   * through toLogic, and its value is read once, now, while the settings are built. Later changes
   * in what a provider returns are therefore not seen.
   */
  private static Map<String, List<String>> resolveRequestParameters(List<OpenIdConnectAuthorizationRequestParameterConfig> customParameters,
                                                                    PluginConfigToLogic toLogic)
  {
    if(customParameters == null || customParameters.isEmpty())
    {
      return Collections.emptyMap();
    }
    // Collectors.toMap throws IllegalStateException if two entries share a parameter name; within
    // one entry, values keep their configured order.
    return customParameters.stream()
                           .collect(Collectors.toMap(OpenIdConnectAuthorizationRequestParameterConfig::getParameterName,
                                                     p -> p.getParameterValues()
                                                           .stream()
                                                           .<ValueProvider<String>>map(toLogic::getLogic)
                                                           .map(ValueProvider::getValue)
                                                           .toList()));
  }
}
