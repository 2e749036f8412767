package com.taldezo.iam.saml2.domain.model.idp;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantId;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantIdRule;
import com.taldezo.iam.saml2.application.configuration.idp.Saml2SpEntityIdUiTenantIdRuleConfig;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * {@link UiTenantIdRule} based on the issuer (a.k.a. SP) ID of the current SAML 2.0 flow.
 * <p>
 * If no issuer ID is provided, the resulting UI tenant ID will be undefined.
 */
@LogicForConfig(Saml2SpEntityIdUiTenantIdRuleConfig.class)
public final class Saml2IssuerIdUiTenantIdRule implements UiTenantIdRule {

    /**
     * The repository is fetched through the Provider on every call rather than once at
     * construction.
     */
    private final Provider<FlowAttributeRepository> attributeRepository;

    @Inject
    public Saml2IssuerIdUiTenantIdRule(Provider<FlowAttributeRepository> attributeRepository) {
        this.attributeRepository = attributeRepository;
    }

    @Override
    public Optional<UiTenantId> getUiTenantId() {
        // Empty when the flow holds no Saml2SpInitiatedRequestAttribute. Otherwise the SP entity
        // ID is used unchanged as the UI tenant ID.
        return attributeRepository.get()
                .tryGetAttribute(Saml2SpInitiatedRequestAttribute.class)
                .map(Saml2SpInitiatedRequestAttribute::getSpEntityId)
                .map(Saml2SpEntityId::value)
                .map(UiTenantId::new);
    }
}
