/*
 * Extends the OAuth 2.0 client communicator settings with OpenID Connect options that the
 * communicator copies into every authentication request it builds.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.oauth2.domain.model.codegrant.PromptValue;

import java.util.List;
import java.util.Map;

@SuppressWarnings("PMD.ImplicitFunctionalInterface")
public interface OpenIDConnectClientCommunicatorSettings extends OAuth2ClientCommunicatorSettings {
    boolean includeLanguageParameter();

    int maxAuthenticationAge();

    List<PromptValue> promptValues();

    List<String> acrValuesClaim();

    /**
     * An empty list sends no claims request; otherwise entries are split into ID token and
     * userinfo claim sets by their top-level member.
     */
    List<ClaimRequestSettings> claimRequest();

    boolean includeNonce();

    Map<String, List<String>> customParameters();
}
