/*
 * Copies the Authentication Context Class Reference, when one is available, into a SAML2 attribute
 * named and formatted by the configuration; when none is available, nothing is added.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.AuthnClassRefAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;
import com.taldezo.iam.saml2.domain.model.idp.Saml2AuthenticationContextClassRef;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Base implementation for {@link Saml2AttributeProvider}. Copies the Authentication Context Class Reference, if
 * available, into a SAML2 attribute for the SP to use.
 *
 * @see AuthnClassRefAttributeConfig
 */
@LogicForConfig(AuthnClassRefAttributeConfig.class)
public class Saml2AuthnClassRefAttributeImpl implements Saml2AttributeProvider {

    private final AuthnClassRefAttributeConfig config;
    private final Provider<Optional<Saml2AuthenticationContextClassRef>> authenticationContext;

    @Inject
    public Saml2AuthnClassRefAttributeImpl(
            AuthnClassRefAttributeConfig config,
            Provider<Optional<Saml2AuthenticationContextClassRef>> authenticationContext) {
        this.config = config;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public Optional<FlowSaml2Attribute> getAttribute() {
        // The class reference is resolved through the Provider on each call; an empty Optional
        // passes straight through as an empty result, whereas the audit token and authentication
        // instant providers throw in that case.
        return authenticationContext.get().map(classRef -> new FlowSaml2Attribute(
                config.getSamlAttributeName(),
                classRef.value(),
                config.getNameFormat()));
    }

}
