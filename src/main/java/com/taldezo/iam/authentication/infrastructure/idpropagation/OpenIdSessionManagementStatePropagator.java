/*
 * Writes the OpenID provider user-agent state into a cookie once an OAuth 2.0 grant has been
 * propagated. propagate asks the state service for a state. When one is present, it hands the
 * response, context path, state and the same-site policy from the session-management settings to
 * the cookie writer. Without a state, nothing is written.
 */
package com.taldezo.iam.authentication.infrastructure.idpropagation;

import com.taldezo.iam.common.domain.model.request.ContextPath;
import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;
import com.taldezo.iam.oauth2.infrastructure.provider.OpenIDConnectOpuasCookieWriter;

import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletResponse;

import lombok.Builder;

@Builder
public class OpenIdSessionManagementStatePropagator implements OAuth2AdditionalStatePropagator {
   private final OpenIdConnectSessionManagementSettings sessionManagementSettings;
   private final Provider<OpenIdProviderUserAgentStateService> stateService;
   private final HttpServletResponse response;
   private final ContextPath contextPath;

   @Override
   public void propagate() {
      // The state service is resolved on each call through its provider.
      stateService.get()
         .state()
         .ifPresent(state -> OpenIDConnectOpuasCookieWriter.writeCookie(response,
            contextPath,
            state,
            sessionManagementSettings.getSameSitePolicy()));
   }
}
