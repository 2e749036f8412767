package com.taldezo.iam.plugin.framework.misc.shortnames;

/**
 * Creates a short name for a plugin class by which the plugin may be referenced.
 */
public interface ShortNameCreator {

	/**
	 * Returns the name under which the given plugin class may be referenced.
	 * DefaultShortNameCreator throws when that name is invalid.
	 */
	String createShortName(Class<?> plugin);

}
