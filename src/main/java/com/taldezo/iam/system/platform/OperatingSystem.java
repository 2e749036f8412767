/*
 * Captures OS name, version and architecture from the given properties, defaulting only the name,
 * and formats them into one display string.
 */
package com.taldezo.iam.system.platform;

import java.util.Optional;
import java.util.Properties;

/**
 * This class holds information about the OS on which IAM runs.
 */
public record OperatingSystem(String name, String version, String architecture) {

	public static OperatingSystem currentOperatingSystem(Properties properties) {
		String name = properties.getProperty("os.name", "unknown operating system");
		String version = properties.getProperty("os.version");
		String architecture = properties.getProperty("os.arch");
		return new OperatingSystem(name, version, architecture);
	}

	public String asString() {
		// Absent parts drop out with their separator: ("Linux", "6.1", null) gives "Linux 6.1",
		// and adding "amd64" gives "Linux 6.1 (amd64)".
		return "%s%s%s".formatted(
				name,
				Optional.ofNullable(version).map(it -> " " + it).orElse(""),
				Optional.ofNullable(architecture).map(it -> " (" + it + ')').orElse("")
		);
	}
}
