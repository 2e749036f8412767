/*
 * Supplies the client IP of the current HTTP request as a SAML2 attribute named and formatted by
 * the configuration, always wrapped in a present Optional.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.ClientIpAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Base implementation for {@link Saml2AttributeProvider}. Adds the client IP of the HTTP request as SAML2 attribute
 * for the SP to use.
 *
 * @see ClientIpAttributeConfig
 */
@LogicForConfig(ClientIpAttributeConfig.class)
public class Saml2ClientIpAttributeImpl implements Saml2AttributeProvider {

    private final ClientIpAttributeConfig config;
    private final Provider<RequestAttributes> requestAttributesProvider;

    @Inject
    public Saml2ClientIpAttributeImpl(
            ClientIpAttributeConfig config,
            Provider<RequestAttributes> requestAttributesProvider) {
        this.config = config;
        this.requestAttributesProvider = requestAttributesProvider;
    }

    @Override
    public Optional<FlowSaml2Attribute> getAttribute() {
        // Request attributes are obtained from the Provider on each call rather than captured at
        // construction; a null IP value is rejected by the single-value FlowSaml2Attribute
        // constructor, so the method then throws instead of returning empty.
        return Optional.of(new FlowSaml2Attribute(
                config.getSamlAttributeName(),
                requestAttributesProvider.get().getClientIp().value(),
                config.getNameFormat()));
    }

}
