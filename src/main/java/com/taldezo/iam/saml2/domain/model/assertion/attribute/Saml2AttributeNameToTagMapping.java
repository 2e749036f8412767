package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;

import java.util.Set;

/**
 * Provides a set of {@link Tag Tags} based on SAML2 attribute values.
 *
 * @see com.taldezo.iam.saml2.application.configuration.assertion.attribute.Saml2AttributeNameToTagMappingConfig
 */
public interface Saml2AttributeNameToTagMapping {

    /**
     * Returns the tag(s) according to the configured SAML2 attribute value.
     */
    Set<Tag> getTags(Saml2SpAssertionAttributes ssoAttributes);

}
