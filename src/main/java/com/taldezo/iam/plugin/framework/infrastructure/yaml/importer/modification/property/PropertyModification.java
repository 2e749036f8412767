/*
 * Common contract for modifications aimed at one property of one plugin. Records supply the three
 * accessors through their components, and the default validator gives every implementation the
 * same required-field checks.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.Modification;

public interface PropertyModification extends Modification {

  String plugin();

  String pluginType();

  String property();

  /**
   * Checks run in the order plugin, pluginType, property, and only the first missing one is
   * reported. The token names the modification kind in the message.
   */
  default void validatePropertyModification(String modificationToken) throws ConfigReader.ConfigLoaderException {
    if (plugin() == null) {
      throw new ConfigReader.ConfigLoaderException(exceptionMessageForMissingProperty(modificationToken, "plugin"));
    }
    if (pluginType() == null) {
      throw new ConfigReader.ConfigLoaderException(exceptionMessageForMissingProperty(modificationToken, "pluginType"));
    }
    if (property() == null) {
      throw new ConfigReader.ConfigLoaderException(exceptionMessageForMissingProperty(modificationToken, "property"));
    }
  }
}
