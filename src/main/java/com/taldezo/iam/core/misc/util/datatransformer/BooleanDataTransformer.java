/*
 * Converts selected String entries of an attribute map to Boolean. The string "1" and any casing
 * of "true" become true, and every other string becomes false. transform copies the input and
 * rewrites the chosen entries in the copy. Values that are not Strings, including null, pass
 * through unchanged.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Plugin(description = "Parses the strings '0', '1', 'false', 'true' (ignoring case) and converts them to regular context data"
    + " boolean objects. Any other string value will be transformed to 'false'."
    + " <p>Values which have been transformed by this transformer are guaranteed to be of type <code>java.lang.Boolean</code>.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BooleanDataTransformer implements DataTransformer {

  private static final ELogger LOG = ELoggerFactory.getLogger(BooleanDataTransformer.class);

  /**
   * Keys whose String values are converted; "*" selects every key. The list must be set before
   * transform meets a String entry, because shouldTransformAttribute calls contains on it.
   */
  @StringListProperty(
      description = "Selects the properties to apply the replacement to.<br/>"
          + "Use the asterisk character (\"*\") to replace all properties.",
      optional = false,
      exampleElements = {
          "valid", "*"})
  private List<String> properties;


  @Override
  public Map<String, Object> transform(Map<String, Object> original, Map<String, Object> contextDataContainer) {
    // Entries are rewritten through the copy's entrySet, so the caller's map is never changed.
    Map<String, Object> result = new HashMap<>(original);
    // "1" is tested first because parseBoolean only accepts "true" in any case: "1" and "True"
    // give true, while "0", "yes" and " true" (with a space) give false.
    result.entrySet().stream()
        .filter(e -> e.getValue() instanceof String
            && DataTransformer.shouldTransformAttribute(e.getKey(), properties))
        .forEach(e -> e.setValue(
            "1".equals(e.getValue()) || Boolean.parseBoolean((String) e.getValue())));
    return result;
  }
}
