/*
 * Merges several walker scopes into one. The builder is started with with(), takes scopes one at a
 * time and is finished with combine(). getNexts concatenates each scope's successors in the order
 * the scopes were added, without removing duplicates.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

import java.util.List;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Singular;

/**
 * Combination of walker scopes. Iterates through all of them and concatenates their results.
 */
@Builder(builderMethodName = "with", buildMethodName = "combine")
public final class CombiningWalkerScope implements SubtreeWalkerScope {

	@Singular
	private final List<SubtreeWalkerScope> scopes;

	@Override
	public Stream<MutablePluginConfiguration> getNexts(MutablePluginConfiguration current) {
		return scopes.stream().flatMap(scope -> scope.getNexts(current));
	}

}
