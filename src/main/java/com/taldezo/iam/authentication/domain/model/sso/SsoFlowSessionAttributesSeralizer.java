/*
 * Parses the raw string map of an SSO session into roles and context data. Roles are delegated to
 * RolesSerializer on the "roles" value. Context data is an '&'-separated string whose segments are
 * URL-decoded and split at '=' into a key and a value. A value wrapped in brackets becomes a list
 * of comma-separated, decoded items. For example, "a=1&b=[x,y]" yields entries a→"1" and
 * b→["x","y"].
 */
package com.taldezo.iam.authentication.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.service.role.RolesSerializer;
import com.taldezo.iam.common.domain.service.sso.ContextDataEntry;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

final class SsoFlowSessionAttributesSeralizer {

  private static final ELogger LOG = ELoggerFactory.getLogger(SsoFlowSessionAttributesSeralizer.class);

  static final String ROLES_KEY = "roles";
  static final String CONTEXT_DATA_KEY = "contextData";

  private static final String DATA_SEPARATOR = "&";
  private static final String KEY_VALUE_SEPARATOR = "=";
  private static final String LIST_SEPARATOR = ",";
  private static final String LIST_START = "[";
  private static final String LIST_END = "]";

  private SsoFlowSessionAttributesSeralizer() {
    // static utility class
  }

  public static Set<Role> deserializeRoles(Map<String, String> values) {
    return RolesSerializer.deserializeRoles(values.get(ROLES_KEY));
  }

  public static Set<ContextDataEntry> deserializeContextData(Map<String, String> values) {
    String rawContextData = values.get(CONTEXT_DATA_KEY);
    // A missing or blank "contextData" value gives an empty set instead of an error.
    if (StringUtils.isBlank(rawContextData)) {
      return Set.of();
    }
    // Each segment is URL-decoded here, and decodeContextDataEntry decodes its key and value parts
    // again, so text is decoded twice. A "%26" inside a segment survives this split as a literal
    // '&' only after the first decoding.
    return Pattern.compile(DATA_SEPARATOR).splitAsStream(rawContextData)
        .map(UrlUtils::urlDecode)
        .map(SsoFlowSessionAttributesSeralizer::decodeContextDataEntry)
        .collect(Collectors.toSet());
  }

  private static ContextDataEntry decodeContextDataEntry(String contextDataString) {
    // String.split drops trailing empty parts, so "a=" gives one part and fails. A decoded value
    // containing '=' gives three parts and also fails.
    String[] keyValue = contextDataString.split(KEY_VALUE_SEPARATOR);
    if (keyValue.length != 2) {
      LOG.debug("Cannot decode " + LogUtil.logSafeString(contextDataString));
      throw new FailureException("Cannot decode context data");
    }
    String key = UrlUtils.urlDecode(keyValue[0]);
    String rawValue = keyValue[1];
    // Only a value starting with '[' is treated as a list, and it must also end with ']',
    // otherwise the key is named in the FailureException.
    if (rawValue.startsWith(LIST_START)) {
      if (!rawValue.endsWith(LIST_END)) {
        LOG.debug("Illegal list value: " + LogUtil.logSafeString(rawValue) + " for key: '" + key + "'");
        throw new FailureException("Illegal list value for key: '" + key + "'");
      }

      // The substring removes the surrounding brackets, and each comma-separated item is then
      // URL-decoded on its own.
      List<String> values = Pattern.compile(LIST_SEPARATOR)
          .splitAsStream(rawValue.substring(1, rawValue.length() - 1))
          .map(UrlUtils::urlDecode)
          .toList();
      return ContextDataEntry.contextData(key, values);
    }
    return ContextDataEntry.contextData(key, UrlUtils.urlDecode(rawValue));
  }

}
