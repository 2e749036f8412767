/*
 * Sets each plugin's parent configuration to the configuration of the plugin its template
 * attribute names. Plugins are indexed by name, and a repeated name keeps the plugin indexed
 * first, so a template name resolves to that one. A failure while setting the parent is reported
 * as a cyclic template relationship.
 */
package com.taldezo.iam.plugin.framework.misc.frompersistence;

import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;

import java.util.Optional;

class PluginTemplateResolver extends PluginRelationshipResolver {
	public PluginTemplateResolver(final TranslationState pluginsToConfigurations ) {
		super( pluginsToConfigurations );
	}

	/**
	 * Together with shouldOverwrite returning false, a repeated name never fails and never
	 * replaces the plugin indexed first.
	 */
	@Override
	protected boolean duplicatesAllowed() {
		return true;
	}

	@Override
	protected boolean shouldOverwrite( final String key, final Plugin newValue, final Plugin oldValue ) {
		return false;
	}

	@Override
	protected Optional<String> determineIdentifier( final Plugin plugin ) {
		return plugin.getName();
	}

	@Override
	protected PluginNameIsNotUniqueException newIdentifierNotUniqueException( final String notUniqueName ) {
		return new PluginNameIsNotUniqueException( notUniqueName );
	}

	@Override
	protected boolean needsToBeResolved( final Plugin lookupPlugin ) {
		// Only plugins with a template attribute are linked, which lets
		// determineIDOfReferencedPlugin call get without a check.
		return lookupPlugin.getTemplate().isPresent();
	}

	@Override
	protected void performAction( final MutablePluginConfiguration refereePlugin,
								  final Plugin accessPlugin,
								  final MutablePluginConfiguration templatePlugin )
			throws PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException {

		setParentRelationship(refereePlugin, templatePlugin);
	}

	/**
	 * Any ConfigurationException from setParentConfiguration becomes
	 * CyclicTemplateRelationshipDetected with the template's display name, keeping the original as
	 * cause.
	 */
	private void setParentRelationship( final MutablePluginConfiguration refereePlugin,
										final MutablePluginConfiguration templatePlugin )
			throws PersistenceModelToPCModelTranslation.CyclicTemplateRelationshipDetected {
		try {
			refereePlugin.setParentConfiguration( templatePlugin );
		} catch( final ConfigurationException e ) {
			throw new PersistenceModelToPCModelTranslation.CyclicTemplateRelationshipDetected(
					templatePlugin.getPluginDisplayName(),
					e );
		}
	}

	@Override
	protected String determineIDOfReferencedPlugin( final Plugin plugin ) {
		return plugin.getTemplate().get();
	}

	static class PluginNameIsNotUniqueException extends PersistenceModelToPCModelTranslation.PersistenceModelToPCModelTranslationException {
		PluginNameIsNotUniqueException( String notUniqueName ) {
			super( String.format( "The identifier %s is not unique. Have at least two plugins with this identifier.", notUniqueName ) );
		}
	}

}
