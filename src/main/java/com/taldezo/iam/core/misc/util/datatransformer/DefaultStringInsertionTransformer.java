/*
 * Fills in a fixed default string for configured attributes that are missing or null in the input
 * map. transform copies the input, checks each attribute against the original map, and puts the
 * default into the copy. Existing non-null values of any type are kept as they are.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Plugin(description = "Allows inserting a default string value for the specified "
    + "attributes if they are not already defined in the source context data container.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DefaultStringInsertionTransformer implements DataTransformer {

  private static final ELogger LOG = ELoggerFactory.getLogger(DefaultStringInsertionTransformer.class);

  /**
   * The list is streamed on every call, so it must be set before transform runs.
   */
  @StringListProperty(
      description = "The attributes for which the default value should be set in case they are missing in the source's context data container.",
      optional = false,
      exampleElements = {"locked"})
  private List<String> attributes;

  /**
   * Inserted as is, even when the list names several attributes.
   */
  @StringProperty(
      description = "The value which will be set for the missing context data items.",
      optional = false)
  private String defaultValue;

  @Override
  public Map<String, Object> transform(Map<String, Object> original, Map<String, Object> contextDataContainer) {
    Map<String, Object> result = new HashMap<>(original);
    // A key that is present with a null value counts as missing. For example, with attributes
    // ["locked"], the input {} becomes {"locked": defaultValue}, while {"locked": true} is left
    // unchanged.
    attributes.stream().filter(att -> original.get(att) == null)
        .forEach(att -> result.put(att, defaultValue));
    return result;
  }
}
