/*
 * Reads a YAML config in two steps: the document is loaded into a map, and the IAM version under
 * metadata.iamVersion configures the YamlConfigurationParser that turns that map into a
 * MedusaConfigurationElement. readToMap is public and static, so the map stage can be used on its
 * own. Load and version errors are reported as ConfigLoaderException.
 */
package com.taldezo.iam.plugin.framework.infrastructure.io;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.YamlConfigurationParser;
import com.taldezo.iam.system.config.YamlLoaderFactory;
import com.taldezo.iam.system.version.IamVersion;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import org.snakeyaml.engine.v2.exceptions.YamlEngineException;

/**
 * Reader of IAM configuration file in YAML format.
 */
public class YamlConfigReader implements ConfigReader {

	private static final ELogger LOG = ELoggerFactory.getLogger(YamlConfigReader.class);

	@Override
	public MedusaConfigurationElement read(InputStream input) throws ConfigLoaderException {
		Map<?, ?> configMap = readToMap(input);
		YamlConfigurationParser parser = new YamlConfigurationParser(tryRetrieveIamVersion(configMap));
		return parser.parseToConfigurationElement(configMap);
	}

	public static Map<?, ?> readToMap(InputStream input) throws ConfigLoaderException {
		Object configObject;
		try {
			configObject = YamlLoaderFactory.loadFromInputStream(input);
		} catch (YamlEngineException e) {
			LOG.warn(LogTypes.CONFIGURATION_ERROR, "Error parsing configuration file: " + e.getMessage());
			throw new ConfigLoaderException("Invalid YAML configuration: " + e.getMessage(), e);
		}
		// Anything other than a map, including null, is rejected.
		if (configObject instanceof Map<?, ?>) {
			return (Map<?, ?>) configObject;
		}
		throw new ConfigLoaderException("Invalid YAML configuration, top-level element must be a map");
	}

	private static IamVersion tryRetrieveIamVersion(Map<?, ?> configMap) throws ConfigLoaderException {
		try {
			// Missing metadata or a missing iamVersion leaves an empty Optional and the no-version
			// error. Metadata that is not a map, or a version that is not a string, throws
			// ClassCastException, reported as a structural error. Version text that
			// IamVersion.fromString rejects surfaces through IllegalArgumentException.
			return Optional.ofNullable(configMap.get("metadata"))
					.map(metadata -> ((Map<?, ?>) metadata).get("iamVersion"))
					.map(version -> IamVersion.fromString((String) version))
					.orElseThrow(() -> new ConfigLoaderException("No IAM version present within the YAML configuration."));
		} catch (ClassCastException e) {
			throw new ConfigLoaderException("IAM version cannot be accessed due to structural errors in the " +
					"YAML configuration.", e);
		} catch (IllegalArgumentException e) {
			throw new ConfigLoaderException("IAM version is not valid: " + e.getMessage());
		}
	}
}
