/*
 * Overwrites each configured attribute with the current time as a java.util.Date, whether or not
 * the key was already present. The input map is copied first and the copy is returned.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Plugin(
    description = "Sets the current timestamp on the configured attributes."
        + " The resulting attribute type is <code>java.util.Date</code>.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CurrentTimestampTransformer implements DataTransformer {

  private static final ELogger LOG = ELoggerFactory.getLogger(CurrentTimestampTransformer.class);

  /**
   * Every name listed here is written on each call, so a missing key is added rather than skipped;
   * the list must not be null.
   */
  @StringListProperty(
      description = "The name of the attributes for which the value will be set to the current timestamp.",
      optional = false,
      exampleElements = {
          "lock_date"})
  private List<String> attributes;


  @Override
  public Map<String, Object> transform(Map<String, Object> original, Map<String, Object> contextDataContainer) {
    Map<String, Object> result = new HashMap<>(original);
    // Instant.now() is read once per attribute, so two attributes set in one call can differ by a
    // few milliseconds.
    attributes.forEach(att -> result.put(att, Date.from(Instant.now())));
    return result;
  }

}
