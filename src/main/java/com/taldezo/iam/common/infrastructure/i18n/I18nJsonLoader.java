/*
 * Contract for turning a resource name into a parsed JSON map.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import java.util.Map;

/**
 * Loads json resources
 */
public interface I18nJsonLoader {

  Map<String, Object> loadJson(String jsonResource);

}
