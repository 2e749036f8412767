/*
 * Supplies the UI tenant id by taking the OAuth2 client id from the authorization request stored
 * as a code grant attribute in the flow attribute repository. The result is empty when no such
 * attribute is stored.
 */
package com.taldezo.iam.oauth2.domain.model.authorization;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantId;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantIdRule;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientIdUiTenantIdRuleConfig;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Provide the client ID of the current authorization request as {@link UiTenantId}.
 */
@LogicForConfig(OAuth2ClientIdUiTenantIdRuleConfig.class)
public final class OAuth2ClientIdUiTenantIdRule implements UiTenantIdRule {

    /**
     * Resolved through a Provider, so the repository instance is fetched each time a tenant id is
     * asked for, not once when the rule is built.
     */
    private final Provider<FlowAttributeRepository> attributeRepository;

    @Inject
    public OAuth2ClientIdUiTenantIdRule(Provider<FlowAttributeRepository> attributeRepository) {
        this.attributeRepository = attributeRepository;
    }

    @Override
    public Optional<UiTenantId> getUiTenantId() {
        // Each map step turns an empty or null step into an empty result; for example, a client id
        // "abc" becomes a UiTenantId holding "abc".
        return attributeRepository.get().
                tryGetAttribute(OAuth2AuthorizationCodeGrantFlowSessionAttribute.class).
                map(OAuth2AuthorizationCodeGrantFlowSessionAttribute::request).
                map(OAuth2OidcAuthorizationRequestAttributes::clientId).
                map(OAuth2ClientId::id).
                map(UiTenantId::new);
    }
}
