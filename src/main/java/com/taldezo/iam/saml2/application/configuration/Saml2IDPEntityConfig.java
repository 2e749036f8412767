/*
 * Describes one SAML 2.0 Identity Provider entity as plugin properties: its entity ID, a standard
 * metadata file and an extended metadata file, exposed through Lombok getters and a builder. The
 * file annotations require each path to name an existing, readable file, and the configuration
 * validator then checks the content of both files through Saml2MetadataValidator. That content
 * check runs only when the environment is CURRENT_VM; in any other environment the validator
 * returns at once.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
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
				description = "Configures a specific SAML 2.0 Identity Provider (IdP).",
				displayName = "SAML 2.0 Identity Provider Entity")
@PluginLicenseRestriction(moduleAffiliation = {"SamlIdp", "SamlSp"})
public final class Saml2IDPEntityConfig {

	@StringProperty(
					description = "The entity ID of the Identity Provider. Needs to match the entity ID in the "
									+ "metadata files (see separate \"Metadata File\" "
									+ " and \"Extended Metadata File\" properties). "
									+ "Must be unique over all entities.",
					optional = false,
					displayName = "IdP Entity ID",
					exampleValues = {"idp", "custom-idp"})
	private String entityId;

	// Existence and readability come from the annotation flags; the content is checked by
	// validateMetadata.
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
					exampleValues = "instances/test/saml2/idp.xml")
	private File metaDataFile;

	// Field name of metaDataFile, passed to the validator to say which property holds the standard
	// metadata.
	private static final String META_DATA_FILE_PROPERTY = "metaDataFile";
	// Public so the annotation's displayName and other code share one label.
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
					exampleValues = "instances/test/saml2/idp-extended.xml")
	private File extendedMetaDataFile;
	// Field name of extendedMetaDataFile, passed to the validator for the extended metadata check.
	private static final String EXTENDED_META_DATA_FILE_PROPERTY = "extendedMetaDataFile";
	public static final String EXTENDED_META_DATA_FILE_DISPLAY_NAME = "Extended Metadata File";

	// The standard metadata file is validated before the extended one, and a
	// ConfigurationException from either stops validation.
	@ConfigurationValidator
	static void validateMetadata(
					final PluginConfiguration config,
					final ConfigurationEnvironment env,
					final ConfigurationContext context,
					final Environment environment)
					throws ConfigurationException {
		// Any environment other than the current VM skips the content checks.
		if (environment != Environment.CURRENT_VM) {
			return;
		}

		// validate only in java
		new Saml2MetadataValidator(config, env, context)
						.validateStandardMetadataFile(META_DATA_FILE_PROPERTY)
						.validateExtendedMetadataFile(EXTENDED_META_DATA_FILE_PROPERTY);
	}
}
