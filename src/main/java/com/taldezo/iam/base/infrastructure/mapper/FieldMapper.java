/*
 * Contract that turns a model field name into an error source string.
 */
package com.taldezo.iam.base.infrastructure.mapper;

public interface FieldMapper {
    String map(String modelField);
}
