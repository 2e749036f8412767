/*
 * Translates an indexed model field such as "roles[2]" into a JSON:API pointer into a resource
 * identifier array. It points at either the entry's id or a named meta entry, and throws
 * FailureException for unparsable or unsupported fields.
 */
package com.taldezo.iam.base.infrastructure.mapper.jsonapi;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.mapper.FieldMapper;

import java.util.List;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Singular;

public class JsonApiResourceIdentifierArrayFieldMapper implements FieldMapper {
  /**
   * The greedy group 1 takes everything before the last bracketed index and group 2 takes its
   * digits, so "a[1][2]" gives "a[1]" and "2".
   */
  private static final Pattern MODEL_FIELD_PATTERN = Pattern.compile("(.*)\\[(\\d+)]");

  private String idFieldName;
  private List<String> supportedMetaFields;

  @Override
  public String map(String modelField) {
    var matcher = MODEL_FIELD_PATTERN.matcher(modelField);
    if (!matcher.matches()) {
      throw new FailureException("Unparsable model field value received: " + modelField);
    }

    var fieldName = matcher.group(1);
    var index = matcher.group(2);

    // The id check wins when a name is both the id field and a meta field. A null idFieldName
    // makes this call throw NullPointerException.
    if (idFieldName.equals(fieldName)) {
      return ("/data[" + index + "]/id");
    }

    if (supportedMetaFields.contains(fieldName)) {
      return ("/data[" + index + "]/meta/" + fieldName);
    }

    throw new FailureException("Unsupported model field value received: " + modelField);
  }

  @Builder
  public JsonApiResourceIdentifierArrayFieldMapper(
      String idFieldName, @Singular List<String> supportedMetaFields) {
    this.idFieldName = idFieldName;
    this.supportedMetaFields = supportedMetaFields;
  }
}
