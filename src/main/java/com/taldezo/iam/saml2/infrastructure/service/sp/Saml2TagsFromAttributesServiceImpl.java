/*
 * Collects the tags for a SAML SP assertion. Every injected attribute-to-tag mapping is asked for
 * its tags on the same attributes, and the results are merged into one set, so a tag produced by
 * several mappings appears once. The mapping list is fetched from the provider on each call. With
 * no mappings the result is an empty set.
 */
package com.taldezo.iam.saml2.infrastructure.service.sp;

import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.saml2.domain.model.assertion.attribute.Saml2AttributeNameToTagMapping;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;
import com.taldezo.iam.saml2.domain.service.Saml2TagsFromAttributesService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class Saml2TagsFromAttributesServiceImpl implements Saml2TagsFromAttributesService {
    private final Provider<List<Saml2AttributeNameToTagMapping>> saml2AttributeNameToTagMappings;


    @Inject
    public Saml2TagsFromAttributesServiceImpl(Provider<List<Saml2AttributeNameToTagMapping>> saml2AttributeNameToTagMappings) {
        this.saml2AttributeNameToTagMappings = saml2AttributeNameToTagMappings;
    }

    @Override
    public Set<Tag> getTags(Saml2SpAssertionAttributes ssoAttributes) {
        return saml2AttributeNameToTagMappings.get().stream()
                .map(attributeImport -> attributeImport.getTags(ssoAttributes))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }
}
