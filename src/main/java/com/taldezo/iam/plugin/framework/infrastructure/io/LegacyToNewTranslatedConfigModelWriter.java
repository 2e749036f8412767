/*
 * Turns a legacy TranslatedMedusaConfiguration into a MedusaConfigurationElement and hands that
 * element to a ConfigWriter, which serializes it to the stream. Translation always runs first,
 * with a filter chosen by the caller or an IncludeAllFilter by default.
 */
package com.taldezo.iam.plugin.framework.infrastructure.io;

import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.application.service.IncludeAllFilter;
import com.taldezo.iam.plugin.framework.application.service.PCModelToPersistenceTranslation;
import com.taldezo.iam.plugin.framework.application.service.TranslatedConfigWriter;
import com.taldezo.iam.plugin.framework.application.service.TranslationFilter;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;
import com.google.common.base.Preconditions;

import java.io.OutputStream;

/**
 * Writer which performs a translation from the
 * {@link TranslatedMedusaConfiguration} to {@link MedusaConfigurationElement}, as the result
 * of translation a valid config is written into output stream.
 */
public class LegacyToNewTranslatedConfigModelWriter implements TranslatedConfigWriter {

	private final PCModelToPersistenceTranslation translator;
	private final ConfigWriter writer;

	public LegacyToNewTranslatedConfigModelWriter(PCModelToPersistenceTranslation translator, ConfigWriter writer) {
		this.translator = Preconditions.checkNotNull(translator);
		this.writer = Preconditions.checkNotNull(writer);
	}

	@Override
	public void writeConfig(TranslatedMedusaConfiguration configuration, OutputStream out)
		throws ConfigWriter.ConfigWriterException {
		// Delegates with an IncludeAllFilter so callers need not supply a filter.
		writeConfig(configuration, new IncludeAllFilter(), out);
	}

	@Override
	public void writeConfig(TranslatedMedusaConfiguration config, TranslationFilter filter, OutputStream out)
		throws ConfigWriter.ConfigWriterException {
		try {
			// A ConfigWriterException from this block is rewrapped with the prefix "Failed to
			// write the plugin config dictionary", keeping the original as cause; other exceptions
			// pass through unchanged.
			MedusaConfigurationElement configElement = translator.translate(config, filter);
			writer.write(configElement, out);
		} catch (ConfigWriter.ConfigWriterException e) {
			throw new ConfigWriter.ConfigWriterException("Failed to write the plugin config dictionary: " + e.getMessage(), e);
		}
	}

}
