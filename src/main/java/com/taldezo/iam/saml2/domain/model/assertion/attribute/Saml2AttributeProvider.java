package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import java.util.Optional;

/**
 * Provides one single SAML2 attribute for an assertion.
 */
public interface Saml2AttributeProvider {

    /**
     * Provides a SAML2 attribute for the Assertion.
     *
     * @return Optional containing the SAML2 attribute value to add to the assertion; an empty Optional if nothing should
     * be added
     */
    Optional<FlowSaml2Attribute> getAttribute();

}
