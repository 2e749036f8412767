package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.oauth2.domain.model.session.OpenIDProviderUserAgentState;

import java.util.Optional;

/**
 * Provides the OpenID Provider user agent state.
 */
public interface OpenIdProviderUserAgentStateService {

  /**
   * Returns a holder for the data from the OpenID Provider for correctly returning back to the relying client
   * once the flow has finished.
   */
  Optional<OpenIDProviderUserAgentState> state();

}
