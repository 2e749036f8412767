package com.taldezo.iam.plugin.framework.misc.config.validation;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.EffectivePropertiesWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.SubtreeWalker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Validation utility methods
 */
public final class PluginValidationUtils {

	/**
	 * Static helpers only; never instantiated.
	 */
	private PluginValidationUtils() {

	}

	/**
	 * @return the list of {@link PluginConfiguration} that fulfill the given {@code condition}.
	 */
	public static List<PluginConfiguration> collectPluginConfigurationsFromSubTree(
			PluginConfiguration root,
			final ConfigurationEnvironment environment,
			final ConfigurationContext context,
			final Predicate<PluginConfiguration> condition) {

		// The returned list keeps the walker's visiting order.
		final SubtreeWalker subtreeWalker = new SubtreeWalker(root,
				new EffectivePropertiesWalkerScope(environment, context, false));

		List<PluginConfiguration> configs = new ArrayList<>();
		while (subtreeWalker.hasNext()) {
			MutablePluginConfiguration next = subtreeWalker.next();
			if (condition.test(next)) {
				configs.add(next);
			}
		}

		return configs;
	}

	/**
	 * @return a {@link Predicate} that matches any {@link PluginConfiguration#getPluginClass()} that
	 * is of the same type ({@link Class} or a sub-class) as the provided {@code pluginClass}
	 */
	public static Predicate<PluginConfiguration> pluginsOfClass(final Class<?> pluginClass) {
		return pc -> {
			try {
				// Matches the class itself as well as subclasses and implementations. A
				// configuration whose class cannot be loaded counts as a non-match instead of
				// failing the search.
				return pluginClass.isAssignableFrom(pc.getPluginClass());
			} catch (InitializeException e) {
				return false;
			}
		};
	}

}
