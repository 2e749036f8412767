package com.taldezo.iam.plugin.framework.misc.config.location;

import com.taldezo.iam.plugin.framework.application.service.ConfigLocationResolver;

import java.nio.file.Path;

/** Implementation of {@link ConfigLocationResolver} which can be constructed with a parameter. */
public class ParameterizedConfigLocationResolver implements ConfigLocationResolver {

	private final Path basePath;

	/**
	 * Constructor for {@link ParameterizedConfigLocationResolver}.
	 *
	 * @param basePath The absolute base location. Is used to resolve all given configuration files.
	 */
	public ParameterizedConfigLocationResolver(Path basePath) {
		// A relative base would make every resolved path depend on the working directory.
		if (!basePath.isAbsolute()) {
			throw new IllegalArgumentException("The base path " + basePath + " is not absolute as expected.");
		}
		this.basePath = basePath;
	}

	@Override
	public Path resolve(String path) {
		// An absolute argument replaces the base, and normalize lets ".." leave it: base /opt/iam
		// with "../x" gives /opt/x.
		return basePath.resolve(path).normalize();
	}

}
