/*
 * Derives a plugin's short name from its Plugin annotation, falling back to the class's simple
 * name minus a trailing case-sensitive "Config", e.g. LdapConfig gives Ldap. The result must be
 * one or more ASCII letters, digits or underscores, so a class named just Config is rejected.
 */
package com.taldezo.iam.plugin.framework.misc.shortnames;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.regex.Pattern;

import org.apache.commons.lang3.Strings;

public class DefaultShortNameCreator implements ShortNameCreator {

	private static final Pattern SHORT_NAME_VALIDATION_REGEX = Pattern.compile("[a-zA-Z0-9_]+");

	@Override
	public String createShortName(Class<?> plugin) {
		Plugin annotation = plugin.getAnnotation(Plugin.class);
		String shortName = annotation.typeShortName();
		if (shortName.isBlank()) {
			shortName = Strings.CS.removeEnd(plugin.getSimpleName(), "Config");
		}
		if (!SHORT_NAME_VALIDATION_REGEX.matcher(shortName).matches()) {
			throw new FailureException("Invalid short name '" + shortName + "' for plugin '" + plugin.getName() + "'");
		}
		return shortName;
	}

}
