/*
 * Renames a model field with one map lookup, then passes the result to IdentityFieldMapper.
 */
package com.taldezo.iam.common.infrastructure.mapper;

import com.taldezo.iam.base.infrastructure.mapper.FieldMapper;
import com.taldezo.iam.base.infrastructure.mapper.IdentityFieldMapper;

import java.util.Map;

import lombok.Builder;
import lombok.Singular;

/**
 * Renames the fields that have a mapping, e.g. "username" to "newUsername"; every other field
 * keeps its name. Both become a pointer like IdentityFieldMapper gives.
 */
@Builder
public final class MapBasedFieldMapper implements FieldMapper {

    private static final IdentityFieldMapper IDENTITY = new IdentityFieldMapper();

    @Singular
    private final Map<String, String> mappings;

    @Override
    public String map(String modelField) {
        // The map is looked up only once, so a rename of a rename is not followed.
        return IDENTITY.map(mappings.getOrDefault(modelField, modelField));
    }
}
