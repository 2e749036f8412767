/*
 * Optionally HTML-escapes the String values of a map. When escaping is on, a new HashMap is built
 * with each String value escaped and every other value kept. When it is off, the same map instance
 * is returned.
 */
package com.taldezo.iam.core.misc.impl.email;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class HtmlEscapingUtil {

  public static Map<String, Object> sanitize(
      final Map<String, Object> values, final boolean escapeHtml) {
    if (escapeHtml) {
      final Map<String, Object> output = new HashMap<>();
      values.forEach((key, value) -> output.put(key, escapeStringValues(value)));
      return output;
    } else {
      return values;
    }
  }

  private static Object escapeStringValues(final Object value) {
    if (value instanceof String stringValue) {
      // escapeHtml4 replaces markup characters with entities, so "<b>" becomes "&lt;b&gt;".
      return StringEscapeUtils.escapeHtml4(stringValue);
    } else {
      return value;
    }
  }
}
