/*
 * Gives a plugin class its display name. A non-blank displayName on its @Plugin annotation wins;
 * otherwise pluginDisplayName splits the simple class name into words.
 */
package com.taldezo.iam.plugin.impl;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import org.apache.commons.lang3.StringUtils;

/**
 * The names under which plugins are shown: the displayName of the @Plugin annotation, or one
 * derived from the class name ("LdapConnectionPool" gives "Ldap Connection Pool").
 */
public final class PluginDisplayNameReader {

	private PluginDisplayNameReader() {
	}

	public static String readDisplayName(Class<?> pluginClass) {
		Plugin plugin = pluginClass.getAnnotation(Plugin.class);
		// A blank displayName, such as "  ", counts as missing and falls through to the derived
		// name.
		if (plugin != null && StringUtils.isNotBlank(plugin.displayName())) {
			return plugin.displayName();
		}
		return pluginDisplayName(pluginClass.getSimpleName());
	}

	/**
	 * Splits a camel-case name into words: a word starts at an upper-case letter that follows a
	 * lower-case letter or digit, or that is followed by a lower-case letter after other upper-case
	 * letters ("HTTPClientConfig" gives "HTTP Client Config").
	 */
	public static String pluginDisplayName(String name) {
		if (name == null) {
			return null;
		}
		// Both alternatives match empty positions, so no letter is ever removed and only spaces
		// are inserted. "OAuth2Client" splits after "O" (an upper-case letter followed by "Au")
		// and after "2", giving "O Auth2 Client".
		return name.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ").trim();
	}
}
