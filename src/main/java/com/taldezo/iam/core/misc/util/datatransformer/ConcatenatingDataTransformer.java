/*
 * Joins multivalued entries, either CharSequence arrays or any Iterable, into one comma-delimited
 * String for the selected keys. transform works on a copy of the input and filters entries first
 * by key and then by value type. Only entries that pass both filters reach joinListOfStrings,
 * which picks the join for the array or Iterable case.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.base.misc.log.LogUtil;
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

@Plugin(
    description = "Concatenates the entries of a list of strings with ',' as delimiter. A use case of this transformer"
        + " is concatenating multivalued attributes which have been loaded from an LDAP"
        + " in order to store them as a single value on a database."
        + "<p>Values which have been transformed by this transformer are guaranteed to be"
        + " of type <code>java.lang.String</code>.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConcatenatingDataTransformer implements DataTransformer {

  private static final ELogger LOG = ELoggerFactory.getLogger(ConcatenatingDataTransformer.class);

  /**
   * Keys to join; "*" selects every key, and keys absent from the map are ignored.
   */
  @StringListProperty(
      description = "Selects the attributes to apply the replacement to.<br/>"
          + "Use the asterisk character (\"*\") to replace all attributes.",
      optional = false,
      exampleElements = {
          "roles", "*"})
  private List<String> attributes;


  @Override
  public Map<String, Object> transform(Map<String, Object> original, Map<String, Object> contextDataContainer) {
    Map<String, Object> result = new HashMap<>(original);
    result.entrySet().stream()
        .filter(e -> DataTransformer.shouldTransformAttribute(e.getKey(), attributes))
        .filter(e -> (e.getValue() instanceof CharSequence[]) || (e.getValue() instanceof Iterable))
        .forEach(e -> e.setValue(joinListOfStrings(e.getKey(), e.getValue())));
    return result;
  }


  /**
   * Joins without spaces: {"a","b","c"} gives "a,b,c", an empty array or list gives "", and a null
   * element is added as "null".
   */
  private static String joinListOfStrings(String attributeKey, Object listOfStrings) {
    if (listOfStrings instanceof CharSequence[] arrayOfStrings) {
      return String.join(",", arrayOfStrings);
    } else if (listOfStrings instanceof Iterable) {
      // The cast is unchecked, so an Iterable holding non-CharSequence elements fails with
      // ClassCastException inside String.join.
      @SuppressWarnings("unchecked")
      Iterable<String> iterableOfCharSequences = (Iterable<String>) listOfStrings;
      return String.join(",", iterableOfCharSequences);
    } else {
      // Only reachable by a direct call with another value type, since transform filters those
      // out.
      throw new IllegalStateException("Attribute %s must be an instance of type CharSequence[] or Iterable<? extends CharSequence> but is: %s."
          .formatted(LogUtil.quote(attributeKey), listOfStrings.getClass()));
    }
  }

}
