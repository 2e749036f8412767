package com.taldezo.iam.saml2.domain.service;

import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;

import java.util.Set;

/**
 * Collects tag information locally available in the {@code FlowSession} and
 * the attributes sent by the IdP in an assertion consuming endpoint (ACS).
 */
public interface Saml2TagsFromAttributesService {
    /**
     * Collects Tag information that must be stored in the current
     * FlowSession according to the current {@code AuthenticationFlowContext}.
     *
     * @param assertionAttributes from assertion
     * @return set of tags
     */
    Set<Tag> getTags(Saml2SpAssertionAttributes assertionAttributes);
}
