/*
 * Shared algorithm for linking translated plugins to the plugins they reference. resolve first
 * indexes every plugin in the TranslationState under the identifier a subclass chooses, then walks
 * all plugins again and, for each one a subclass marks as referring, looks up its target in that
 * index and hands both configurations to performAction. The index is complete before any
 * resolution starts, so a reference may point at a plugin that comes later in iteration order.
 */
package com.taldezo.iam.plugin.framework.misc.frompersistence;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

abstract class PluginRelationshipResolver {

	/**
	 * State shared with the translation and the other resolver; subclasses may change it through
	 * getTranslationResult.
	 */
	private final TranslationState translation;

	public PluginRelationshipResolver( final TranslationState pluginsToConfigurations ) {
		translation = Preconditions.checkNotNull( pluginsToConfigurations );
	}

	protected final TranslationState getTranslationResult() {
		return translation;
	}

	/**
	 * Resolves the references between the translated plugins.
	 *
	 * @throws PersistenceModelToPCModelTranslation.PluginReferenceCannotBeFollowed
	 * @throws PluginTemplateResolver.PluginNameIsNotUniqueException
	 */
	public void resolve() throws PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException {
		// A fresh index on every call, so resolve always works from the current state.
		Map<String, Plugin> pluginsByID = Maps.newHashMap();
		addInstanceIds( pluginsByID );
		resolveInstanceConfigPlugins( pluginsByID );
	}

	private void addInstanceIds( final Map<String, Plugin> pluginsById )
			throws PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException {
		for( final Plugin plugin: translation.allPlugins() ) {
			putMapWithKey( pluginsById, determineIdentifier( plugin ), plugin );
		}
	}

	protected abstract Optional<String> determineIdentifier( Plugin plugin );

	/**
	 * Plugins without an identifier are left out of the index, so no reference can reach them.
	 */
	private void putMapWithKey( final Map<String, Plugin> map, final Optional<String> key, final Plugin value )
			throws PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException {
		if ( key.isPresent() ) {
			putMapWithKey( map, key.get(), value );
		}
	}

	/**
	 * Repeated keys follow two hooks: with duplicatesAllowed false the repeat throws the
	 * subclass's exception; otherwise shouldOverwrite decides whether the later plugin replaces
	 * the stored one. With the template resolver's answers true and false, two plugins named x
	 * leave whichever allPlugins yields first under x.
	 */
	private void putMapWithKey( final Map<String, Plugin> map, final String key, final Plugin value )
			throws PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException {
		final boolean keyExists = map.containsKey( key );
		if ( keyExists && ! duplicatesAllowed() ) {
			throw newIdentifierNotUniqueException( key );
		} else if ( !keyExists || shouldOverwrite( key, value, map.get( key ) ) ) {
			map.put( key, value );
		}
	}

	protected boolean duplicatesAllowed() {
		return false;
	}

	protected boolean shouldOverwrite( final String key, final Plugin newValue, final Plugin oldValue ) {
		return true;
	}
	protected abstract PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException newIdentifierNotUniqueException(String notUniqueName );

	/**
	 * Resolves the reference of every plugin that needs it to the plugin it refers to.
	 *
	 * @throws PersistenceModelToPCModelTranslation.PluginReferenceCannotBeFollowed
	 * @throws PersistenceModelToPCModelTranslation.CyclicTemplateRelationshipDetected
	 */
	private void resolveInstanceConfigPlugins( final Map<String, Plugin> pluginsById )
			throws PersistenceModelToPCModelTranslation.PluginReferenceCannotBeFollowed, PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException {
		resolvePlugins( pluginsById, translation.allPlugins() );
	}

	private void resolvePlugins( final Map<String, Plugin> pluginsById, final Iterable<Plugin> pluginsToResolve )
			throws PersistenceModelToPCModelTranslation.PluginReferenceCannotBeFollowed, PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException {
		for( final Plugin refereePlugin: pluginsToResolve ) {
			if ( needsToBeResolved( refereePlugin ) ) {
				// Every plugin from allPlugins is expected to have a configuration; Optional.get
				// throws NoSuchElementException otherwise.
				final MutablePluginConfiguration referee =
						translation.getPluginConfigurationFor( refereePlugin ).get();
				final Plugin referencedPlugin = lookupReferencedPlugin( pluginsById, determineIDOfReferencedPlugin( refereePlugin ) );
				final MutablePluginConfiguration referenced =
						translation.getPluginConfigurationFor( referencedPlugin ).get();
				performAction( referee, refereePlugin, referenced );
			}
		}
	}

	protected abstract boolean needsToBeResolved( Plugin lookupPlugin );

	protected abstract String determineIDOfReferencedPlugin( Plugin lookupPlugin );

	/**
	 * A null from the map means no indexed plugin has that identifier, reported as
	 * PluginReferenceCannotBeFollowed carrying the identifier.
	 */
	private Plugin lookupReferencedPlugin( final Map<String, Plugin> pluginsById, final String referencedPluginID )
			throws PersistenceModelToPCModelTranslation.PluginReferenceCannotBeFollowed {
		final Plugin template = pluginsById.get( referencedPluginID );
		if ( template == null ) {
			throw new PersistenceModelToPCModelTranslation.PluginReferenceCannotBeFollowed( referencedPluginID );
		}
		return template;
	}

	/**
	 * Receives the referring plugin's configuration, the referring Plugin itself and the
	 * referenced plugin's configuration.
	 */
	protected abstract void performAction( MutablePluginConfiguration refereePlugin,
										   Plugin accessPlugin,
										   MutablePluginConfiguration templatePlugin ) throws PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException;
}
