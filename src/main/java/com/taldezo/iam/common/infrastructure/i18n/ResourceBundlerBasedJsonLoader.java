/*
 * Builds an i18n JSON map from a resource bundle: the locale is parsed from the requested name,
 * the bundle comes from a ResourceBundleLoader, and ResourceBundleToJson converts it.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import com.taldezo.iam.common.infrastructure.json.ResourceBundleToJson;
import com.taldezo.iam.core.misc.resources.MedusaResourceBundle;

import java.util.Locale;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Converts ResourceBundles into JSON.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
public class ResourceBundlerBasedJsonLoader implements I18nJsonLoader {

  /**
   * Default instances, which the all-arguments constructor replaces.
   */
  ResourceBundleLoader bundleLoader = new MedusaResourceBundleLoader();

  ResourceBundleToJson bundleToJson = new ResourceBundleToJson();

  @Override
  public Map<String, Object> loadJson(String name) {
    MedusaResourceBundle resourceBundle = getResourceBundle(name);
    return bundleToJson.toJsonObject(resourceBundle);
  }

  private MedusaResourceBundle getResourceBundle(String name) {
    return bundleLoader.getResourceBundle(name, getLocale(name));
  }

  private Locale getLocale(String name) {
    // Uses the text between the last '/' and the last '.', so "i18n/de.json" gives "de". A name
    // without a dot makes substring throw.
    String language = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
    return Locale.of(language);
  }

}
