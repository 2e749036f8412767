/*
 * Turns a raw entry of a resource map into a value of a requested type. Collections are unwrapped
 * by taking their first element and retrying until the value fits the type. Null values and type
 * mismatches are logged with the key and the whole map, and give an empty Optional.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

final class ResourceSelectorHelper {

  private static final ELogger LOG = ELoggerFactory.getLogger(ResourceSelectorHelper.class);

  private ResourceSelectorHelper() {
    // hide
  }

  /**
   * currentKey and resourceMap only feed log messages. Example with type String: List.of("a", "b")
   * recurses with "a" and returns Optional.of("a"). An empty list becomes null and is logged as
   * null. Nested lists are unwrapped one level per recursion.
   */
  static <T> Optional<T> determineResultingValue(
      Object rawValue, String currentKey, Class<T> type, Map<String, Object> resourceMap) {
    if (rawValue == null) {
      LOG.info(
          "OAuth 2.0 resource with key \""
              + currentKey
              + "\" is null in resource map \""
              + resourceMap
              + "\". Cannot determine value.");
      return Optional.empty();
    }

    if (type.isAssignableFrom(rawValue.getClass())) {
      // The unchecked cast is covered by the isAssignableFrom check just above, so subtypes of
      // type are returned unchanged.
      return Optional.of((T) rawValue);
    } else if (rawValue instanceof Collection) {
      // Only the first element is kept, and the rest of the collection is ignored. For an
      // unordered collection, which element comes first depends on its iteration order.
      rawValue = ((Collection<?>) rawValue).stream().findFirst().orElse(null);
      return determineResultingValue(rawValue, currentKey, type, resourceMap);
    } else {
      LOG.info(
          "OAuth 2.0 resource selector failed to retrieve Object from resource map '"
              + resourceMap
              + "' with key '"
              + currentKey
              + "'. Resource was not of type '"
              + type.getName()
              + "' but of type '"
              + rawValue.getClass().getName()
              + "'");
      return Optional.empty();
    }
  }
}
