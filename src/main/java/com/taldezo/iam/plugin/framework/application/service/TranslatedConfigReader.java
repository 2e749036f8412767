package com.taldezo.iam.plugin.framework.application.service;

import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * A reader for translated configurations.
 */
public interface TranslatedConfigReader {

  /**
   * Reads a configuration from a file. Read failures surface as InitializeException.
   */
  TranslatedMedusaConfiguration loadConfig(File configFile) throws InitializeException;

  /**
   * Same as above, but reads from a stream instead of a file.
   */
  TranslatedMedusaConfiguration loadConfig(InputStream sourceStream) throws InitializeException;

  /**
   * Loads only the configuration history.
   */
  List<ConfigHistoryItem> loadConfigHistory(File configFile) throws InitializeException;

  void registerConfigLocationResolver(ConfigLocationResolver locationResolver);

}
