/*
 * Reports the CPU architecture by reading the bundled "architecture" resource next to this class
 * and matching its exact text to a constant.
 */
package com.taldezo.iam.system.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

/**
 * CPU architecture of IAM, read from the bundled "architecture" resource.
 */
public enum IamArchitecture {

	X64,
	ARM64;

	public static IamArchitecture currentArchitecture() {
		String name = getNameFromResource();
		// valueOf needs an exact, case-sensitive name, so a trailing newline in the resource
		// throws IllegalArgumentException.
		return valueOf(name);
	}

	private static String getNameFromResource() {
		try (InputStream inputStream = IamArchitecture.class.getResourceAsStream("architecture")) {
			return new String(Objects.requireNonNull(inputStream).readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String asString() {
		return name().toLowerCase(Locale.ROOT);
	}
}
