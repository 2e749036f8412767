/*
 * Loads the custom bundle named "strings" for a locale from the active instance directory, scoped
 * by the application identifier.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import com.taldezo.iam.core.misc.resources.MedusaResourceBundle;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.util.Locale;

class MedusaResourceBundleLoader implements ResourceBundleLoader {

  @Override
  public MedusaResourceBundle getResourceBundle(String name, Locale locale) {
    // Loads the custom "strings" bundle from the active instance directory.
    String resourceFileName = "strings";
    String configFileDir = IamSystemProperties.getActiveInstanceDirectory().toString();
    AppId appIdentifier = Config.getAppIdentifier();
    // The name argument plays no part, so only the locale changes which bundle comes back.
    return MedusaResourceBundle.getCustomBundle(resourceFileName, locale, configFileDir,
        appIdentifier.id());
  }

}
