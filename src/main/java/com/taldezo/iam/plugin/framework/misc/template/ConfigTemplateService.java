/*
 * Lists the configuration templates found as XML files directly inside one directory, sorted by
 * file name. Each candidate is parsed with the XML config reader; only files marked as templates
 * are kept, and files that fail to open or parse are logged and skipped instead of failing the
 * listing.
 */
package com.taldezo.iam.plugin.framework.misc.template;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.system.config.ConfigFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ConfigTemplateService {

	private static final String CONFIG_FILE_GLOB = "*.xml";

	private static final ELogger LOG = ELoggerFactory.getLogger(ConfigTemplateService.class);

	private final Path templateDirectory;

	public ConfigTemplateService(Path templateDirectory) {
		Objects.requireNonNull(templateDirectory, "template directory null");
		this.templateDirectory = templateDirectory;
	}

	@SuppressWarnings("nls")
	public List<ConfigurationTemplate> listTemplates() {
		// A missing directory yields an empty list instead of an error.
		if (!Files.isDirectory(templateDirectory)) {
			return Collections.emptyList();
		}

		try (DirectoryStream<Path> files = Files.newDirectoryStream(templateDirectory, CONFIG_FILE_GLOB)) {
			List<ConfigurationTemplate> templates = new ArrayList<>();
			files.forEach(candidate -> addTemplateMetaDataFromConfigFileCandidate(templates, candidate.toFile()));
			// Sorting uses ConfigurationTemplate.compareTo, which orders by file name only.
			Collections.sort(templates);
			return templates;
		} catch (IOException e) {
			// Failure to open the directory is logged and reported as no templates.
			LOG.warn(LogTypes.CONFIGURATION_ERROR, "Error accessing config templates: " + e.getMessage(), e);
			return Collections.emptyList();
		}
	}

	@SuppressWarnings("nls")
	private void addTemplateMetaDataFromConfigFileCandidate(List<ConfigurationTemplate> result, File candidate) {
		try {
			MedusaConfigurationElement config = readConfigFile(candidate);
			if (config.isTemplate()) {
				// A template without meta data throws IllegalStateException, which is not caught
				// here and aborts the whole listing.
				result.add(new ConfigurationTemplate(candidate,
						config.getTemplateMetaData().orElseThrow(IllegalStateException::new)));
			}
		} catch (ConfigReader.ConfigLoaderException e) {
			LOG.info(LogTypes.CONFIGURATION_ERROR, "Ignoring possible configuration template file \"" + candidate.getAbsolutePath()
					+ "\" because: " + e.getMessage(), e);
		}
	}

	private MedusaConfigurationElement readConfigFile(File candidate) throws ConfigReader.ConfigLoaderException {
		try (InputStream in = Files.newInputStream(candidate.toPath())) {
			return PluginFramework.getConfigReader(ConfigFormat.XML_FORMAT).read(in);
		} catch (IOException e) {
			// Converting I/O errors to ConfigLoaderException lets the caller skip an unreadable
			// file just like an unparsable one.
			throw new ConfigReader.ConfigLoaderException(e);
		}
	}
}
