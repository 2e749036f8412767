/*
 * Loads a config from a file or a stream through a ConfigReader into a MedusaConfigurationElement,
 * wraps it in a MedusaConfiguration and translates that into the legacy
 * TranslatedMedusaConfiguration. File paths first pass through the ConfigLocationResolver, which
 * can be swapped after construction, while stream input skips resolution. Read and translation
 * failures surface as InitializeException. loadConfigHistory does a full load and returns only the
 * history list.
 */
package com.taldezo.iam.plugin.framework.infrastructure.io;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.application.service.ConfigLocationResolver;
import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.application.service.TranslatedConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.plugin.framework.misc.frompersistence.PersistenceModelToPCModelTranslation;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Reader of IAM configuration file.
 * <p>
 * The readers loads the configuration completely in {@link MedusaConfigurationElement} and translates afterwards the
 * loaded configuration to a legacy {@link TranslatedMedusaConfiguration}.
 */
public class NewTranslatedConfigModelToLegacyReader implements TranslatedConfigReader {

	private static final ELogger LOG = ELoggerFactory.getLogger(NewTranslatedConfigModelToLegacyReader.class);

	private final PersistenceModelToPCModelTranslation translator;
	private final ConfigReader reader;
	/**
	 * Not final because registerConfigLocationResolver replaces it after construction.
	 */
	private ConfigLocationResolver locationResolver;

	public NewTranslatedConfigModelToLegacyReader(PersistenceModelToPCModelTranslation translator,
	                                              ConfigReader reader, ConfigLocationResolver locationResolver) {
		this.translator = Preconditions.checkNotNull(translator);
		this.reader = Preconditions.checkNotNull(reader);
		this.locationResolver = Preconditions.checkNotNull(locationResolver);
	}

	@Override
	public TranslatedMedusaConfiguration loadConfig(File configFile) throws InitializeException {
		Preconditions.checkNotNull(configFile);
		MedusaConfigurationElement configElement = readConfigElementFromFile(configFile);
		return translateMedusaConfiguration(configElement);
	}

	@Override
	public TranslatedMedusaConfiguration loadConfig(InputStream xmlConfig) throws InitializeException {
		// Stream input is read as given, with no location resolution, unlike the File overload.
		Preconditions.checkNotNull(xmlConfig);
		MedusaConfigurationElement configElement = readConfigElement(xmlConfig);
		return translateMedusaConfiguration(configElement);
	}

	private TranslatedMedusaConfiguration translateMedusaConfiguration(MedusaConfigurationElement configElement)
		throws InitializeException {

		try {
			MedusaConfiguration config = createConfigFromConfigElement(configElement);
			return translator.translate(config);
		} catch (PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException e) {
			throw new InitializeException("Translation from persistency model to plugin configuration model failed: " +
					e.getMessage(), e);
		}
	}

	private MedusaConfigurationElement readConfigElement(InputStream xmlConfig) throws InitializeException {
		try {
			return reader.read(xmlConfig);
		} catch (ConfigReader.ConfigLoaderException e) {
			throw new InitializeException("Unable to read the configuration: " + e.getMessage());
		}
	}

	@Override
	public List<ConfigHistoryItem> loadConfigHistory(File configFile) throws InitializeException {
		Preconditions.checkNotNull(configFile);
		// History comes from a full load and translation of the file, so any load or translation
		// error fails this call too.
		TranslatedMedusaConfiguration config = loadConfig(configFile);

		return config.getHistory();
	}

	@Override
	public void registerConfigLocationResolver(ConfigLocationResolver resolver) {
		locationResolver = resolver;
	}

	private MedusaConfiguration createConfigFromConfigElement(MedusaConfigurationElement configElement) {
		return new MedusaConfiguration(configElement);
	}

	private MedusaConfigurationElement readConfigElementFromFile(File configFile) throws InitializeException {
		// The path is resolved before opening, and try-with-resources closes the stream once
		// reader.read returns or throws.
		try (InputStream inputStream = Files.newInputStream(resolveConfigFileLocation(configFile).toPath())) {
			return reader.read(inputStream);
		} catch (FileNotFoundException e) {
			LOG.info("Configuration file to load was not found:" + configFile.getAbsolutePath(), e);
			throw new InitializeException(
					"Configuration file to load was not found: " + configFile.getAbsolutePath(), e);
		} catch (FailureException | ConfigReader.ConfigLoaderException e) {
			throw new InitializeException("Unable to load the configuration from file: " +
					configFile.getName() + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new InitializeException("Failed to read configuration file: " + configFile.getName() +
					": " + e.getMessage(), e);
		}
	}

	private File resolveConfigFileLocation(File configFile) throws IOException {
		// The resolver receives the path string as given, relative or absolute, and its Path
		// result is converted back to a File. An IOException from resolve reaches the IOException
		// clause of the caller.
		return locationResolver.resolve(configFile.getPath()).toFile();
	}

}
