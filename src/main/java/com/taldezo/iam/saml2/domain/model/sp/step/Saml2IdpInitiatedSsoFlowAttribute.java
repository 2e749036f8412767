/*
 * Carries the assertion attributes of an IdP-initiated SSO as a single-flow-scoped attribute,
 * which Saml2IdpInitiatedSsoCondition checks for. mapify and demapify turn it into MapifiedValues
 * and back by nesting the mapping from Saml2SpAssertionAttributesMapificationUtil under one key.
 */
package com.taldezo.iam.saml2.domain.model.sp.step;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;

public record Saml2IdpInitiatedSsoFlowAttribute(Saml2SpAssertionAttributes attributes)
        implements SingleFlowScopedFlowAttribute<Saml2IdpInitiatedSsoFlowAttribute> {

    /**
     * This outer "attr" key and the util's inner "attr" key sit at different nesting levels, so
     * they do not collide.
     */
    private static final String ATTRIBUTES_KEY = "attr";

    @Override
    public Saml2IdpInitiatedSsoFlowAttribute mergeWith(Saml2IdpInitiatedSsoFlowAttribute newAttribute) {
        // Always throws, so a second IdP-initiated SSO in the same flow fails rather than
        // replacing the first.
        throw new FailureException("An IdP-initiated SSO is already in progress. Cannot be overridden.");
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(ATTRIBUTES_KEY, Saml2SpAssertionAttributesMapificationUtil.mapifySaml2SpAssertionAttributes(attributes))
                .build();
    }

    public static Saml2IdpInitiatedSsoFlowAttribute demapify(MapifiedValues mapifiedValues) {

        // Mirrors mapify: it reads the nested values under "attr" and rebuilds them through the
        // util.
        return new Saml2IdpInitiatedSsoFlowAttribute(mapifiedValues.demapifyValue(
                ATTRIBUTES_KEY,
                Saml2SpAssertionAttributesMapificationUtil::demapifySaml2SpAssertionAttributes));
    }
}
