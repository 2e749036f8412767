package com.taldezo.iam.system.manifest;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Optional;
import java.util.jar.Manifest;

/**
 * Utilities for reading the manifest file.
 */
public final class ManifestReader {

	/**
	 * Reads the manifest of the JAR file containing this class.
	 *
	 * @return present with the manifest info or {@link Optional#empty()} if this class is not inside a regular JAR file.
	 */
	@SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL is not constructed from user-provided input")
	public static Optional<Manifest> readManifest() {
		// Inside a JAR this URL looks like "jar:file:/x/app.jar!/com/.../ManifestReader.class".
		// Other protocols, such as "file", give empty.
		URL classUrl = getClassUrl();
		if (!"jar".equals(classUrl.getProtocol())) {
			return Optional.empty();
		}

		try (InputStream input = URI.create(getManifestPath(classUrl)).toURL().openStream()) {
			Manifest manifest = new java.util.jar.Manifest(input);
			return Optional.of(manifest);
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	private static URL getClassUrl() {
		Class<ManifestReader> clazz = ManifestReader.class;
		String simpleName = clazz.getSimpleName() + ".class";
		return clazz.getResource(simpleName);
	}

	private static String getManifestPath(URL classUrl) {
		String path = classUrl.toString();
		// Keeps everything up to the last '!'. Example: "jar:file:/x/app.jar!" +
		// "/META-INF/MANIFEST.MF". For nested archives, the innermost one is used.
		return path.substring(0, path.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";
	}


	/**
	 * Also blocks creation through reflection.
	 */
	private ManifestReader() {
		// utility class
		throw new AssertionError();
	}
}
