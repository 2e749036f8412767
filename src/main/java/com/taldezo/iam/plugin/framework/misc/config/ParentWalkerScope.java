/*
 * Walker scope whose only successor is the parent configuration, or an empty stream when there is
 * no parent, so a walk over it climbs the parent chain to the top.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

import java.util.stream.Stream;

/**
 * Provides the parent configuration of a given MutablePluginConfiguration.
 */
public final class ParentWalkerScope implements SubtreeWalkerScope {

	@Override
	public Stream<MutablePluginConfiguration> getNexts(MutablePluginConfiguration current) {
		if (current.hasParentConfiguration()) {
			return Stream.of(current.getParentConfiguration());
		} else {
			return Stream.empty();
		}
	}
}
