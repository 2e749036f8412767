/*
 * Every lookup reads the resources directory again from the injected property function. The
 * property therefore has to be set before the first lookup, not before construction, and a missing
 * property throws IllegalStateException. findPath returns empty for a path that does not exist,
 * while getPath and getDocBase throw instead.
 */
package com.taldezo.iam.application.resources.infrastructure;

import com.taldezo.iam.system.module.IamModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Function;

/**
 * Finds the resources of the installation below the directory that the system property
 * {@value #RESOURCES_DIR} names; a module's doc base is {@code webapps/<module identifier>}.
 */
public class ResourceLocator {

	public static final String RESOURCES_DIR = "iam.internal.resources.dir";

	private final Function<String, String> systemProperties;

	/**
	 * Takes a lookup function instead of reading the system properties directly; WebServerMain
	 * passes System::getProperty.
	 */
	public ResourceLocator(Function<String, String> systemProperties) {
		this.systemProperties = systemProperties;
	}

	public Path getDocBase(IamModule module) {
		return existing(resourcesDir().resolve("webapps").resolve(module.identifier()))
				.orElseThrow(() -> new IllegalStateException("No doc base for module " + module.displayName()));
	}

	public Path getPath(ApplicationResource resource) {
		return findPath(resource)
				.orElseThrow(() -> new IllegalStateException("Resource not found: " + resource.relativePath()));
	}

	public Optional<Path> findPath(ApplicationResource resource) {
		return existing(resourcesDir().resolve(resource.relativePath()));
	}

	private Path resourcesDir() {
		return Optional.ofNullable(systemProperties.apply(RESOURCES_DIR))
				.map(Path::of)
				.orElseThrow(() -> new IllegalStateException("System property " + RESOURCES_DIR + " is not set"));
	}

	/**
	 * Only existence is checked, not whether the path is a directory or readable.
	 */
	private static Optional<Path> existing(Path path) {
		return Files.exists(path) ? Optional.of(path) : Optional.empty();
	}
}
