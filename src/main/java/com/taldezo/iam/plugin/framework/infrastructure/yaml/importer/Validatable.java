package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;

/**
 * Implemented by configuration elements that can check whether they are correctly set up.
 */
public interface Validatable {
  /**
   * Throws when the element is not correctly set up; returns normally otherwise.
   */
  void validate() throws ConfigReader.ConfigLoaderException;
}
