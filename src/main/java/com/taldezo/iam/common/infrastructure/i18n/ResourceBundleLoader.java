/*
 * Bundle lookup by name and locale, so the JSON loader can use another source.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import com.taldezo.iam.core.misc.resources.MedusaResourceBundle;

import java.util.Locale;

/**
 * Loads a {@link com.taldezo.iam.core.misc.resources.MedusaResourceBundle}.
 */
public interface ResourceBundleLoader {

  MedusaResourceBundle getResourceBundle(String name, Locale locale);

}
