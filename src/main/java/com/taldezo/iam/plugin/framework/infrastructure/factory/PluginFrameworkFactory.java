/*
 * Builds the config readers and writers for XML and YAML, either bare or wrapped in a translation
 * layer. Translated readers pair a new PersistenceModelToPCModelTranslation with a format reader
 * and a new DefaultConfigLocationResolver. Translated writers pair a new
 * PCModelToPersistenceTranslation with a format writer. All XML readers and writers built by one
 * factory instance share its single MedusaConfigXStream, while the YAML ones take no shared state.
 * Each create call returns a new object.
 */
package com.taldezo.iam.plugin.framework.infrastructure.factory;

import com.taldezo.iam.plugin.framework.application.service.ConfigLocationResolver;
import com.taldezo.iam.plugin.framework.application.service.PCModelToPersistenceTranslation;
import com.taldezo.iam.plugin.framework.application.service.TranslatedConfigReader;
import com.taldezo.iam.plugin.framework.application.service.TranslatedConfigWriter;
import com.taldezo.iam.plugin.framework.infrastructure.io.LegacyToNewTranslatedConfigModelWriter;
import com.taldezo.iam.plugin.framework.infrastructure.io.NewTranslatedConfigModelToLegacyReader;
import com.taldezo.iam.plugin.framework.infrastructure.io.XStreamConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.io.XStreamConfigWriter;
import com.taldezo.iam.plugin.framework.infrastructure.io.YamlConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.io.YamlConfigWriter;
import com.taldezo.iam.plugin.framework.infrastructure.service.DefaultConfigLocationResolver;
import com.taldezo.iam.plugin.framework.infrastructure.xstream.MedusaConfigXStream;
import com.taldezo.iam.plugin.framework.misc.frompersistence.PersistenceModelToPCModelTranslation;
import com.thoughtworks.xstream.XStream;

/**
 * Factory of plugin framework abstractions.
 */
public final class PluginFrameworkFactory {

	/**
	 * One XStream per factory, handed to every XStreamConfigReader and XStreamConfigWriter created
	 * here, so XML reading and writing use the same instance.
	 */
	private final XStream xStream = new MedusaConfigXStream();


	/**
	 * The XML and YAML translated readers differ only in the format reader passed in, and each
	 * call builds its own location resolver.
	 */
	public TranslatedConfigReader createTranslatedXMLConfigReader() {
		return new NewTranslatedConfigModelToLegacyReader(new PersistenceModelToPCModelTranslation(),
				createXMLConfigReader(),
				createConfigLocationResolver());
	}

	public TranslatedConfigReader createTranslatedYAMLConfigReader() {
		return new NewTranslatedConfigModelToLegacyReader(new PersistenceModelToPCModelTranslation(),
				createYAMLConfigReader(),
				createConfigLocationResolver());
	}

	public XStreamConfigReader createXMLConfigReader() {
		return new XStreamConfigReader(xStream);
	}

	public YamlConfigReader createYAMLConfigReader() {
		return new YamlConfigReader();
	}

	public TranslatedConfigWriter createTranslatedXMLConfigWriter() {
		return new LegacyToNewTranslatedConfigModelWriter(new PCModelToPersistenceTranslation(),
				createXMLConfigWriter());
	}

	public TranslatedConfigWriter createTranslatedYAMLConfigWriter() {
		return new LegacyToNewTranslatedConfigModelWriter(new PCModelToPersistenceTranslation(),
				createYAMLConfigWriter());
	}

	public XStreamConfigWriter createXMLConfigWriter() {
		return new XStreamConfigWriter(xStream);
	}

	public YamlConfigWriter createYAMLConfigWriter() {
		return new YamlConfigWriter();
	}

	private ConfigLocationResolver createConfigLocationResolver() {
		return new DefaultConfigLocationResolver();
	}

}
