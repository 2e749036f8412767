/*
 * Maps model fields to slash-separated pointers below a fixed prefix.
 */
package com.taldezo.iam.common.infrastructure.mapper;

import com.taldezo.iam.base.infrastructure.mapper.FieldMapper;

import lombok.Builder;

import org.apache.commons.lang3.Strings;

/**
 * Puts every field below the prefix: with prefix "data", "attributes" becomes "/data/attributes".
 */
@Builder
public final class PrefixFieldMapper implements FieldMapper {

    private final String prefix;

    @Override
    public String map(String modelField) {
        // A leading slash is added only when missing, so "/data" and "/attributes" also give
        // "/data/attributes".
        return Strings.CS.prependIfMissing(prefix, "/") + Strings.CS.prependIfMissing(modelField, "/");
    }
}
