/*
 * Turns the values of one configured SAML2 attribute into flow tags: the attribute name and the
 * TagMapping are taken from their Providers on each call, the full value list of that attribute is
 * passed to the mapping, and an absent attribute yields an empty set.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.api.domain.model.tag.TagMapping;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.Saml2AttributeNameToTagMappingConfig;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Set;

import lombok.NonNull;

/**
 * Base implementation for {@link Saml2AttributeNameToTagMapping}.
 */
@LogicForConfig(Saml2AttributeNameToTagMappingConfig.class)
public final class Saml2AttributeNameToTagMappingImpl implements Saml2AttributeNameToTagMapping {

    private final Provider<String> attributeName;
    private final Provider<TagMapping> tagMapping;

    @Inject
    public Saml2AttributeNameToTagMappingImpl(@NonNull Provider<String> attributeName,
                                              @NonNull Provider<TagMapping> tagMapping) {
        this.attributeName = attributeName;
        this.tagMapping = tagMapping;
    }

    @Override
    public Set<Tag> getTags(Saml2SpAssertionAttributes ssoAttributes) {
        // All values are handed to the mapping at once, not reduced to a single value as the
        // assertion attribute importer does.
        return ssoAttributes.attributes()
                .getMultiValueAttribute(attributeName.get())
                .map(tagMapping.get()::getTags)
                .orElse(Collections.emptySet());
    }
}
