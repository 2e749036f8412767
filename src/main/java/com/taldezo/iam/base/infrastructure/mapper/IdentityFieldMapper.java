package com.taldezo.iam.base.infrastructure.mapper;

/**
 * Maps fields 1:1. Prepends a slash if it's not already there.
 */
public class IdentityFieldMapper implements FieldMapper {

    @Override
    public String map(String modelField) {
        // Null passes through; "name" becomes "/name", "/name" stays unchanged.
        if (modelField == null || modelField.startsWith("/")) {
            return modelField;
        }
        return "/" + modelField;
    }
}
