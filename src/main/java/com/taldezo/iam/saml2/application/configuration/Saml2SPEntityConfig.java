/*
 * Describes one SAML 2.0 Service Provider entity as plugin properties: a nested ID configuration,
 * a standard metadata file and an extended metadata file, built with Lombok and read through
 * getters. The file annotations require existing, readable files, and the configuration validator
 * checks their content through Saml2MetadataValidator, but only in the CURRENT_VM environment.
 * getEntityId is written by hand, so callers receive the SP entity ID string from the nested
 * configuration rather than the nested object.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.saml2.application.configuration.validation.Saml2MetadataValidator;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
				description = "<p>Configures a specific SAML 2.0 Service Provider (SP).</p>",
				displayName = "SAML 2.0 Service Provider Entity")
@PluginLicenseRestriction(moduleAffiliation = {"SamlIdp", "SamlSp"})
public final class Saml2SPEntityConfig {

	// Held as a nested plugin configuration; getEntityId reads the ID string from it.
	@PluginProperty(
					description = "Unique ID of this Service Provider.",
					optional = false,
					displayName = "SP Entity ID")
	private Saml2ServiceProviderIdConfig entityId;
	// Public name of the entityId property.
	public static final String SERVICE_PROVIDER_ID_PROPERTY = "entityId";
	
	@FileProperty(
					description = "<p>The name of the file containing the standard metadata of this entity.</p>"
									+ "<p>Can either be relative to the config root or absolute.</p>"
									+ "<p><b>NOTE</b>: When the metadata is changed, the login application"
									+ " needs to be restarted.</p>",
					displayName = META_DATA_FILE_DISPLAY_NAME,
					isFile = true,
					assureExistence = true,
					assureReadable = true,
					optional = false,
					exampleValues = "instances/test/saml2/sp.xml")
	private File metaDataFile;

	// Field name of metaDataFile, passed to the validator to say which property holds the standard
	// metadata.
	private static final String META_DATA_FILE_PROPERTY = "metaDataFile";
	public static final String META_DATA_FILE_DISPLAY_NAME = "Metadata File";

	@FileProperty(
					description = "<p>The name of the file containing the extended metadata of this entity.</p>"
									+ "<p>Can either be relative to the config root or absolute.</p>"
									+ "<p><b>NOTE</b>: When the metadata is changed, the login application"
									+ " needs to be restarted.</p>",
					displayName = EXTENDED_META_DATA_FILE_DISPLAY_NAME,
					isFile = true,
					assureExistence = true,
					assureReadable = true,
					optional = false,
					exampleValues = "instances/test/saml2/sp-extended.xml")
	private File extendedMetaDataFile;
	// Field name of extendedMetaDataFile, passed to the validator for the extended metadata check.
	private static final String EXTENDED_META_DATA_FILE_PROPERTY = "extendedMetaDataFile";
	public static final String EXTENDED_META_DATA_FILE_DISPLAY_NAME = "Extended Metadata File";

	// Validates the standard file first, then the extended one; a ConfigurationException from
	// either stops validation.
	@ConfigurationValidator
	static void validateMetadata(
					final PluginConfiguration config,
					final ConfigurationEnvironment env,
					final ConfigurationContext context,
					final Environment environment)
					throws ConfigurationException {
		if (environment != Environment.CURRENT_VM) {
			return;
		}

		// validate only in java
		new Saml2MetadataValidator(config, env, context)
						.validateStandardMetadataFile(META_DATA_FILE_PROPERTY)
						.validateExtendedMetadataFile(EXTENDED_META_DATA_FILE_PROPERTY);
	}

	// Because this method exists, Lombok generates no getter for entityId; it needs entityId to be
	// set, which the required property ensures for configured instances.
	public String getEntityId() { 
		return entityId.getSpEntityId(); 
	}
}
