/*
 * Checks whether a claim value has a shape that JSON can represent, and wraps accepted values as a
 * ClaimValue that returns them. Null, Boolean, Number and String are accepted as they are.
 * Collections and maps with String keys are accepted when every element passes the same check,
 * applied recursively. Anything else gives empty.
 */
package com.taldezo.iam.oauth2.domain.service.claims;

import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ClaimSerializationUtils {

  private static final List<Class<?>> JSON_SERIALIZABLE_LEAF_CLASSES = List.of(Boolean.class, Number.class, String.class);

  public static Optional<ClaimValue> toJsonSerializable(@Nullable Object value) {
    if (value == null) {
      // Null is wrapped as a ClaimValue that returns null, not turned into empty, so a null claim
      // still counts as serializable.
      return Optional.of(() -> null);
    }

    return Optional.of(value).filter(ClaimSerializationUtils::isJsonSerializableType).map(v -> () -> v);
  }

  public static boolean isJsonSerializableType(@Nullable Object value) {
    // leafs
    for (Class<?> jsonSerializableLeafClass : JSON_SERIALIZABLE_LEAF_CLASSES) {
      // Null is accepted here too, so a nested list such as [1, null] passes.
      if (value == null || jsonSerializableLeafClass.isInstance(value)) {
        return true;
      }
    }

    // nested types
    return isNestedTypeSerializableList(value) || isNestedTypeSerializableMap(value);
  }

  private static boolean isNestedTypeSerializableList(Object value) {
    // Any Collection, including a Set, is treated as a JSON array. An empty collection passes.
    if (value instanceof Collection<?> list) {
      for (Object nestedValue : list) {
        if (!isJsonSerializableType(nestedValue)) {
          return false;
        }
      }
      return true;
    }

    return false;
  }

  private static boolean isNestedTypeSerializableMap(Object value) {
    if (value instanceof Map<?, ?> map) {
      // Every key must be a String because JSON object keys are strings, so Map.of(1, "a") fails.
      for (Object key : map.keySet()) {
        if (!(key instanceof String)) {
          return false;
        }
      }

      for (Object nestedValue : map.values()) {
        if (!isJsonSerializableType(nestedValue)) {
          return false;
        }
      }
      return true;
    }

    return false;
  }

  private ClaimSerializationUtils() {
    // Blocks instantiation, including through reflection.
    throw new AssertionError();
  }
}
