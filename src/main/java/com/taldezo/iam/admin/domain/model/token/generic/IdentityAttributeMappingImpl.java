/*
 * Pass-through attribute mapping. Reading copies the token's attributes into a new map, writing
 * puts the given attributes back onto the token, and no attribute is ever reported as read-only or
 * invalid.
 */
package com.taldezo.iam.admin.domain.model.token.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards all token attributes unchanged in both directions; every attribute is editable and
 * valid.
 */
public final class IdentityAttributeMappingImpl implements GenericTokenAttributeMapping {

    @Override
    public Map<String, Object> getMappedAttributes(GenericToken token) {
        // Returns a fresh HashMap, so the caller can add or remove entries without touching the
        // map the token returned.
        return new HashMap<>(token.getMappedAttributes());
    }

    @Override
    public void addMappedAttributes(Map<String, Object> mappedAttributes, GenericToken token) {
        // A null map is ignored and the token stays unchanged.
        if (mappedAttributes != null) {
            token.putAllAttributes(mappedAttributes);
        }
    }

    @Override
    public boolean isReadOnly(String attributeName, Object value) {
        return false;
    }

    @Override
    public ValidationResult validate(String attributeName, Object value) {
        return ValidationResult.valid();
    }
}
