/*
 * Contract for returning a transformed copy of an attribute map, plus the shared key-selection
 * rule.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import java.util.List;
import java.util.Map;

public interface DataTransformer {
  Map<String, Object> transform(Map<String, Object> original,
      Map<String, Object> contextDataContainer);

  /**
   * True when the key is listed exactly or the list contains "*"; for example, ["*"] selects all
   * keys.
   */
  public static boolean shouldTransformAttribute(String attribute, List<String> configuredAttributesToTransform) {
    return configuredAttributesToTransform.contains(attribute)
        || configuredAttributesToTransform.contains("*");
  }

}
