/*
 * Each constant holds a path relative to the resources directory. ResourceLocator resolves the
 * path and checks that it exists, so a new constant needs the matching entry in the installation.
 */
package com.taldezo.iam.application.resources.infrastructure;

/**
 * The resources of an installation, each at its path below the resources directory.
 */
public enum ApplicationResource {
	ROOT_DOC_BASE("webapps/ROOT"),
	LOGINAPP_LAYOUT_DEFAULT("layouts/loginapp-default"),
	LOG4J_CONFIG_DIR("log4j"),
	PLUGIN_SHORT_NAMES_DIR("config/short-names"),
	CONFIG_TEMPLATES_DIR("config/templates");

	private final String relativePath;

	ApplicationResource(String relativePath) {
		this.relativePath = relativePath;
	}

	public String relativePath() {
		return relativePath;
	}
}
