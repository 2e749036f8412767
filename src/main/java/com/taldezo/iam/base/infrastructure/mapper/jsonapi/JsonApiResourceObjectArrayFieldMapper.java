/*
 * Maps a model field that holds a resource id to a pointer at the request data entry with that id,
 * or to "/data" when no entry matches.
 */
package com.taldezo.iam.base.infrastructure.mapper.jsonapi;

import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.base.infrastructure.mapper.FieldMapper;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.Strings;

public final class JsonApiResourceObjectArrayFieldMapper<T> implements FieldMapper {
  private final List<ResourceObject<T>> requestData;

  private JsonApiResourceObjectArrayFieldMapper(List<ResourceObject<T>> requestData) {
    Preconditions.checkNotNull(requestData);
    this.requestData = requestData;
  }

  @Override
  public String map(String modelField) {
    Optional<Integer> index = findIndex(modelField);

    if (index.isPresent()) {
      return "/data[" + index.get() + "]/id";
    }

    return "/data";
  }

  /**
   * Linear scan returning the first match, so duplicate ids point at the earliest entry. The
   * comparison is case-sensitive and tolerates null, e.g. ids ["a","b"] with "b" give index 1 and
   * "/data[1]/id".
   */
  private Optional<Integer> findIndex(String modelField) {
    for (int i = 0; i < requestData.size(); i++) {
      String id = requestData.get(i).getId();
      if (Strings.CS.equals(id, modelField)) {
        return Optional.of(i);
      }
    }
    return Optional.empty();
  }

  public static <T> JsonApiResourceObjectArrayFieldMapper<T> withRequestData(
      List<ResourceObject<T>> requestData) {
    return new JsonApiResourceObjectArrayFieldMapper<>(requestData);
  }
}
