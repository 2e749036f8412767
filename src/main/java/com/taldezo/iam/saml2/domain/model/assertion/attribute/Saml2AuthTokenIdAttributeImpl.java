/*
 * Supplies the auth-token id stored in the flow as a SAML2 attribute named and formatted by the
 * configuration, or nothing when the flow holds no such id.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.AuthTokenIdAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Base implementation for {@link Saml2AttributeProvider}. Adds the auth-token id stored in the flow, if any, as
 * SAML2 attribute for the SP to use.
 *
 * @see AuthTokenIdAttributeConfig
 */
@LogicForConfig(AuthTokenIdAttributeConfig.class)
public class Saml2AuthTokenIdAttributeImpl implements Saml2AttributeProvider {

    private final AuthTokenIdAttributeConfig config;
    private final Provider<Optional<AuthTokenIdFlowSessionAttribute>> authTokenId;

    @Inject
    public Saml2AuthTokenIdAttributeImpl(
            AuthTokenIdAttributeConfig config,
            Provider<Optional<AuthTokenIdFlowSessionAttribute>> authTokenId) {
        this.config = config;
        this.authTokenId = authTokenId;
    }

    @Override
    public Optional<FlowSaml2Attribute> getAttribute() {
        // Mapping the Optional means a missing flow attribute yields an empty result rather than
        // an exception, so no attribute is added; a present attribute whose id is null is still
        // rejected by the single-value FlowSaml2Attribute constructor.
        return authTokenId.get().map(
                authToken -> new FlowSaml2Attribute(
                        config.getSamlAttributeName(),
                        authToken.getAuthTokenId(),
                        config.getNameFormat()));
    }

}
