package com.taldezo.iam.plugin.framework.misc.ioc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Holds the plugin classes found by the classpath scan and answers type queries over them.
 */
public class PluginDictionary {
	private final Collection<Class<?>> pluginClasses = new ArrayList<>(); // types annotated with "@Plugin"

	public PluginDictionary(Collection<Class<?>> pluginClasses) {
		// Copied, so later changes to the passed collection do not alter the dictionary;
		// duplicates are kept.
		this.pluginClasses.addAll(pluginClasses);
	}

	/**
	 * Retrieves all known plugin classes from the dictionary that are sub classes of the passed type
	 * {@code assignableToType}.
	 *
	 * @param assignableToType the assignable type
	 * @return the matching classes, an empty set if no matching class has been found
	 */
	public Set<Class<?>> getAssignablePluginClasses(Class<?> assignableToType) {
		Objects.requireNonNull(assignableToType);

		Set<Class<?>> assignableClasses = new HashSet<>();

		for ( Class<?> pluginClass : pluginClasses ) {
			// Matches the type itself, its subclasses and implementors of an interface; the result
			// is a new set per call, so duplicate entries appear once.
			if ( assignableToType.isAssignableFrom(pluginClass) ) {
				assignableClasses.add(pluginClass);
			}
		}

		return assignableClasses;
	}

	/**
	 * @return number of loaded classes in the dictionary, for reporting/monitoring purposes
	 */
	public long count() {
		return pluginClasses.size();
	}

}
