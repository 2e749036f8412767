/*
 * Writes a translated configuration to an output stream, either in full or restricted by a
 * TranslationFilter. Failures are reported as ConfigWriterException.
 */
package com.taldezo.iam.plugin.framework.application.service;

import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;

import java.io.OutputStream;

public interface TranslatedConfigWriter {

  void writeConfig(TranslatedMedusaConfiguration config, OutputStream stream)
      throws ConfigWriter.ConfigWriterException;

  void writeConfig(TranslatedMedusaConfiguration config, TranslationFilter filter, OutputStream stream)
      throws ConfigWriter.ConfigWriterException;

}
