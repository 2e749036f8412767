/*
 * Turns a persisted configuration model into a tree of mutable plugin configurations plus document
 * metadata. translate first maps each plugin of every visited configuration element to a new
 * configuration or an empty placeholder, keeping the pairs in one shared TranslationState. It then
 * runs three passes over that state in a fixed order: UUID references swap placeholders for the
 * configurations they point at, template names set parent configurations, and properties are
 * attached last. Top-level plugins are then looked up in the state, and schema version, IAM
 * version, history and modifications are copied alongside.
 */
package com.taldezo.iam.plugin.framework.misc.frompersistence;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.DefaultPluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.ConfigHistoryMetaDataItem;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;
import com.taldezo.iam.system.version.ConfigSchemaVersion;
import com.taldezo.iam.system.version.IamVersion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class PersistenceModelToPCModelTranslation {

	/**
	 * Lowest IAM version accepted by toVersion; a configuration without a version, or with one
	 * that compares below this, is rejected with a message asking for migration to this version.
	 */
	public static final IamVersion OLDEST_VALID_VERSION = IamVersion.fromString( "7.1" );

	public TranslatedMedusaConfiguration translate( MedusaConfiguration config )
			throws PersistenceModelToPCModelTranslationException {

		TranslationState translation = translateToPluginConfigurations( config );

		// UUID resolution must run first: it replaces the placeholder of each uuidRef plugin in
		// the state, so every later lookup through the state for such a plugin yields the
		// referenced configuration rather than the empty stub.
		initializeUUIDRelationships( translation );
		initializeTemplateRelationships( translation );
		// Properties are attached only after both reference passes, because the property
		// translator receives the whole state and should see each plugin's final configuration.
		initializePropertyRelationships( translation );

		// Top-level plugins with no entry in the state, such as entries lacking type, name and
		// template, are dropped from the roots.
		final List<MutablePluginConfiguration> configRoots = topLevelPlugins( config, translation );
		return new TranslatedMedusaConfiguration( configRoots,
												  isDocumentTypeSnippet( config ),
												  getConfigSchemaVersion( config ),
												  getIamVersion( config ),
												  getConfigurationHistory( config ),
												  getModifications( config ) );
	}

	/**
	 * Each persisted modification is converted on its own, in stored order; Stream.toList yields
	 * an unmodifiable list.
	 */
	private List<ConfigModificationItem> getModifications( MedusaConfiguration config ) {
		return config.getConfigurationElement().getModifications().stream()
					 .map( ConfigModificationToConfigModificationItemTransformer::transform )
					 .toList();
	}

	/**
	 * Absent author, date or description become null in the history item instead of failing; an
	 * element without history yields an empty list.
	 */
	private List<ConfigHistoryItem> getConfigurationHistory( MedusaConfiguration config ) {
		List<ConfigHistoryItem> history = new ArrayList<>();
		for ( ConfigHistoryMetaDataItem item : config.getConfigurationElement().getHistory() ) {
			history.add( new ConfigHistoryItem(
					item.getAuthor().orElse( null ),
					item.getDate().orElse( null ),
					item.getDescription().orElse( null ) ) );
		}
		return history;
	}

	/**
	 * Collects translations for the plugins of all configuration elements reached by
	 * visitAllAndReport; within an element plugins arrive in arbitrary order, so nothing here may
	 * rely on that order. Plugins whose translation is empty are never registered.
	 */
	private TranslationState translateToPluginConfigurations( MedusaConfiguration config ) {
		final TranslationState translation = new TranslationState();
		config.visitAllAndReport( configElement -> {
			for( Plugin plugin: configElement.allPluginsInArbitraryOrder() ) {
				Optional<MutablePluginConfiguration> pluginConfig = translate( plugin );
				pluginConfig.ifPresent( mutablePluginConfiguration -> translation.addConfigTranslation( plugin, mutablePluginConfiguration ) );
			}
		} );
		return translation;
	}

	/**
	 * Picks one of three outcomes: a uuidRef plugin becomes an empty placeholder, a plugin with
	 * none of type, name and template is skipped, and anything else becomes a named configuration.
	 */
	private static Optional<MutablePluginConfiguration> translate( Plugin plugin ) {
		if ( plugin.getUuidRef().isPresent() ) {
			return Optional.of( stubForUUID( plugin ) );
		} else if ( plugin.getType().isEmpty() && plugin.getName().isEmpty() && plugin.getTemplate().isEmpty() ) {
			//Entries without type, name and template are not translated at all
			return Optional.empty();
		} else {
			final MutablePluginConfiguration pluginConfiguration =
					new DefaultPluginConfiguration( plugin.getName().orElse( null ) );
			pluginConfiguration.setComment( plugin.getComment().orElse( null ) );
			pluginConfiguration.setPluginClassName( ClassNameNormalizer.normalizeClassName( plugin.getType().orElse( null ) ) );
			// Keeps the persisted uuid when present, otherwise assigns a random one; the generated
			// value exists only on the configuration, so the Plugin itself still reports no uuid
			// to the UUID resolver.
			pluginConfiguration.setUuid( plugin.getUuid().orElse( UUID.randomUUID().toString() ) );
			return Optional.of( pluginConfiguration );
		}
	}

	/**
	 * Builds the placeholder for a plugin that only points at another by uuid; PluginUUIDResolver
	 * later replaces it in the state. Checks run in the order type, name, template, comment,
	 * properties, so the error names the first offending attribute: a uuidRef plugin with both a
	 * name and a comment is reported for name.
	 */
	private static MutablePluginConfiguration stubForUUID( Plugin plugin )
			throws UUIDReferencePluginMustNotHaveAdditionalAttributes {

		assertAbsentFromUUIDRef( plugin, plugin.getType(), "type" );
		assertAbsentFromUUIDRef( plugin, plugin.getName(), "name" );
		assertAbsentFromUUIDRef( plugin, plugin.getTemplate(), "template" );
		assertAbsentFromUUIDRef( plugin, plugin.getComment(), "comment" );
		assertEmptyFromUUIDRef( plugin, plugin.getProperties(), "properties" );

		return new DefaultPluginConfiguration( null );
	}

	/**
	 * Fails with the referenced uuid and the attribute label when the optional attribute is set;
	 * being unchecked, the exception can leave the visitor lambda in
	 * translateToPluginConfigurations.
	 */
	private static void assertAbsentFromUUIDRef( Plugin plugin, Optional<String> type, final String value )
			throws UUIDReferencePluginMustNotHaveAdditionalAttributes {
		if ( type.isPresent() ) {
			throw new UUIDReferencePluginMustNotHaveAdditionalAttributes( plugin.getUuidRef().get(), value );
		}
	}

	/**
	 * Same rule for list attributes: a single element is already disallowed.
	 */
	private static void assertEmptyFromUUIDRef( Plugin plugin, List<?> map, String value )
			throws UUIDReferencePluginMustNotHaveAdditionalAttributes {
		if ( ! map.isEmpty() ) {
			throw new UUIDReferencePluginMustNotHaveAdditionalAttributes( plugin.getUuidRef().get(), value );
		}
	}

	private static void initializeTemplateRelationships( final TranslationState pluginsByOrigin )
			throws PersistenceModelToPCModelTranslationException {

		new PluginTemplateResolver( pluginsByOrigin ).resolve();
	}

	private static void initializeUUIDRelationships( final TranslationState pluginsByOrigin )
			throws PersistenceModelToPCModelTranslationException {

		new PluginUUIDResolver( pluginsByOrigin ).resolve();
	}

	/**
	 * Each registered plugin's properties are translated against its configuration and stored per
	 * environment and context; get relies on every plugin from allPlugins having a configuration
	 * in the state.
	 */
	private static void initializePropertyRelationships( final TranslationState translation ) {
		for ( Plugin plugin : translation.allPlugins() ) {
			MutablePluginConfiguration pluginConfiguration = translation.getPluginConfigurationFor( plugin ).get();
			for ( Property property : plugin.getProperties() ) {
				PropertyConfiguration propertyConfiguration = toPropertyConfiguration( property, pluginConfiguration, translation );
				pluginConfiguration.setProperty(
						propertyConfiguration,
						toEnvId( property ),
						toContext( property ) );
			}
		}
	}

	private static PropertyConfiguration toPropertyConfiguration( final Property property,
																  PluginConfiguration pluginConfiguration, final TranslationState translation ) {
		SinglePropertyToPropertyConfigurationTranslator visitor =
				new SinglePropertyToPropertyConfigurationTranslator( translation, pluginConfiguration );
		property.accept( visitor );
		return visitor.getCreated();
	}

	private static ConfigurationEnvironment toEnvId( final Property property ) {
		return ConfigurationEnvironment.configurationEnvironment( property.getEnvId().orElse( null ) );
	}

	private static ConfigurationContext toContext( final Property property ) {
		return ConfigurationContext.configurationContext( property.getContext().orElse( null ) );
	}

	private static List<MutablePluginConfiguration> topLevelPlugins( final MedusaConfiguration config,
																	 final TranslationState translation ) {
		return config.getToplevelPlugins().stream()
					 .map( translation::getPluginConfigurationFor )
					 .filter( Optional::isPresent )
					 .map( Optional::get )
					 .toList();
	}

	private static boolean isDocumentTypeSnippet( final MedusaConfiguration config ) {
		return config.getConfigurationElement().isDocumentTypeSnippet();
	}

	private static ConfigSchemaVersion getConfigSchemaVersion( final MedusaConfiguration config ) {
		return config.getConfigurationElement().getSchemaVersion();
	}

	/**
	 * The version string is checked for presence, form and range by toVersion, then parsed a
	 * second time into the returned IamVersion.
	 */
	private static IamVersion getIamVersion( final MedusaConfiguration config ) throws PersistenceModelToPCModelTranslationException {
		String versionString = toVersion( config.getConfigurationElement().getIamVersion() );
		return IamVersion.fromString( versionString );

	}

	/**
	 * An empty or too-old version raises the unchecked exception, a malformed string the checked
	 * ConfigVersionIsNotWellformed. A version equal to OLDEST_VALID_VERSION compares as 0 and is
	 * returned unchanged.
	 */
	private static String toVersion( Optional<String> instanceVersion )
			throws PersistenceModelToPCModelTranslationRuntimeException, ConfigVersionIsNotWellformed {
		if ( instanceVersion.isEmpty() ) {
			throw new PersistenceModelToPCModelTranslationRuntimeException( "Configuration has no version. Please first migrate to version \"" + OLDEST_VALID_VERSION + "\" or later." );
		} else if ( !IamVersion.isValidVersion( instanceVersion.get() ) ) {
			throw new ConfigVersionIsNotWellformed( instanceVersion.get() );
		} else if ( IamVersion.fromString( instanceVersion.get() ).compareTo( OLDEST_VALID_VERSION ) >= 0 ) {
			return instanceVersion.get();
		} else {
			throw new PersistenceModelToPCModelTranslationRuntimeException(
					"Your version: \"" + instanceVersion.get() + "\" is not supported. Please first migrate to version \"" + OLDEST_VALID_VERSION + "\" or later."
			);
		}
	}

	/**
	 * Unchecked, unlike the other three exceptions declared beside it, so it can be thrown while
	 * translating plugins inside the visitor lambda.
	 */
	static final class UUIDReferencePluginMustNotHaveAdditionalAttributes extends PersistenceModelToPCModelTranslationRuntimeException {
		UUIDReferencePluginMustNotHaveAdditionalAttributes( String uuid, String value ) {
			super( String.format( "A plugin that references %s has a disallowed value %s.", uuid, value ) );
		}
	}
	/**
	 * Wraps the ConfigurationException raised when setting a parent configuration fails, naming
	 * the template by its display name.
	 */
	static final class CyclicTemplateRelationshipDetected extends PersistenceModelToPCModelTranslationException {
		CyclicTemplateRelationshipDetected( final String templateName, final Throwable cause ) {
			super( String.format(
					"The plugin with the name %s is a cyclic relationship. Note that an instance cannot be the template of its template (also not transitively).",
					templateName ), cause );
		}
	}
	/**
	 * Raised by PluginRelationshipResolver when an identifier used as a reference has no plugin in
	 * its index.
	 */
	static final class PluginReferenceCannotBeFollowed extends PersistenceModelToPCModelTranslationException {
		PluginReferenceCannotBeFollowed( final String templateName ) {
			super( String.format( "A plugin with name %s does not exist but is referenced.", templateName ) );
		}
	}

	static final class ConfigVersionIsNotWellformed extends PersistenceModelToPCModelTranslationException {
		ConfigVersionIsNotWellformed( final String version ) {
			super( String.format( "The version %s is ill formed", version ) );
		}
	}

	public static class PersistenceModelToPCModelTranslationRuntimeException extends RuntimeException {
		public PersistenceModelToPCModelTranslationRuntimeException( String message ) {
			super( message );
		}
	}

	/**
	 * Checked base for the translation failures that translate declares; the resolvers' not-unique
	 * exceptions also extend it.
	 */
	public static class PersistenceModelToPCModelTranslationException extends Exception {
		public PersistenceModelToPCModelTranslationException( String message, Throwable cause ) {
			super( message, cause );
		}

		public PersistenceModelToPCModelTranslationException( String message ) {
			super( message );
		}

	}

}
