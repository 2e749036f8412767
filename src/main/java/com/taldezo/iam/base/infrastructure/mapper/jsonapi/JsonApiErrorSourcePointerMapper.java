/*
 * Turns a model field path into a JSON:API error source pointer: the configured id field maps to
 * the resource id, and any other field maps to a path under the attributes.
 */
package com.taldezo.iam.base.infrastructure.mapper.jsonapi;

import com.taldezo.iam.base.infrastructure.mapper.FieldMapper;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class JsonApiErrorSourcePointerMapper implements FieldMapper {

  private final String idField;

  public static JsonApiErrorSourcePointerMapper jsonApiErrorSourcePointerMapper() {
    return JsonApiErrorSourcePointerMapper.builder().build();
  }

  @Override
  public String map(final String modelField) {
    if (idField != null && idField.equals(modelField)) {
      return "/data/id";
    }
    // For example, "address.city" becomes "/data/attributes/address/city". The no-argument factory
    // leaves idField null, so every field lands here.
    return "/data/attributes/" + modelField.replace('.', '/');
  }
}
