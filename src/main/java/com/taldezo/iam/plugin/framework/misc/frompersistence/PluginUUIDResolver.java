/*
 * Replaces the placeholder configuration of each plugin carrying a uuidRef with the configuration
 * of the plugin whose persisted uuid matches. Plugins are indexed by the uuid read from the
 * persisted Plugin, so uuids generated during translation cannot be referenced. The inherited
 * default rejects repeated uuids, which fail with PluginUUIDIsNotUniqueException.
 */
package com.taldezo.iam.plugin.framework.misc.frompersistence;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;

import java.util.Optional;

class PluginUUIDResolver extends PluginRelationshipResolver {

	public PluginUUIDResolver( final TranslationState pluginsToConfigurations ) {
		super( pluginsToConfigurations );
	}

	@Override
	protected Optional<String> determineIdentifier( final Plugin plugin ) {
		return plugin.getUuid();
	}

	@Override
	protected PluginUUIDIsNotUniqueException newIdentifierNotUniqueException( final String notUniqueUUID ) {
		return new PluginUUIDIsNotUniqueException( notUniqueUUID );
	}

	@Override
	protected boolean needsToBeResolved( final Plugin lookupPlugin ) {
		return lookupPlugin.getUuidRef().isPresent();
	}

	@Override
	protected void performAction( final MutablePluginConfiguration refereePlugin,
								  final Plugin accessPlugin,
								  final MutablePluginConfiguration templatePlugin ) {
		// The placeholder passed as refereePlugin is ignored; only the state's mapping for the
		// referring Plugin changes, and templatePlugin here is the configuration of the plugin
		// owning the uuid, not a template.
		getTranslationResult().updateTranslation( accessPlugin, templatePlugin );
	}

	@Override
	protected String determineIDOfReferencedPlugin( final Plugin plugin ) {
		return plugin.getUuidRef().get();
	}

	static class PluginUUIDIsNotUniqueException extends PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException {
		PluginUUIDIsNotUniqueException( String notUniqueUUID ) {
			super( String.format( "The uuid %s is not unique. Have at least two plugins with this uuid.", notUniqueUUID ) );
		}
	}
}
