/*
 * Maps a model field name to a slash-separated document path: the configured id field goes to
 * /data/id, and any other field goes under /data/attributes/contextData.
 */
package com.taldezo.iam.common.infrastructure.mapper.jsonapi;

import com.taldezo.iam.base.infrastructure.mapper.FieldMapper;

public class JsonApiContextDataAttributeMapper implements FieldMapper {

    private final String fieldNameAsId;

    public JsonApiContextDataAttributeMapper(String fieldNameAsId) {
        this.fieldNameAsId = fieldNameAsId;
    }

    public String map(String modelField) {
        // With a null fieldNameAsId no field maps to the id; for example, "email" yields
        // /data/attributes/contextData/email.
        if (fieldNameAsId != null && fieldNameAsId.equals(modelField)) {
            return "/data/id";
        }
        return "/data/attributes/contextData/" + modelField;
    }
}
