package com.taldezo.iam.system.version;

import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A singleton for reading and accessing the IAM Airlock version information.
 */
public final class CurrentVersion {

    private static final String VERSION_UNDEFINED = "[VERSION UNDEFINED]";

    /**
     * Shared static state. It stays empty until initialize reads a valid version, and each call
     * replaces it.
     */
    private static Optional<IamVersion> version = Optional.empty();

    /**
     * Initializes the version associated with the current IAM Airlock build. The version is read from
     * the {@code Implementation-Version} manifest attribute.
     */
    public static void initialize(Optional<Manifest> manifest) {
        if (manifest.isEmpty()) {
            version = Optional.empty();
            return;
        }
        // A missing attribute gives null. isValidVersion rejects null, so the version stays empty
        // instead of an exception being thrown.
        String versionString = manifest.get().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        if (IamVersion.isValidVersion(versionString)) {
            version = Optional.of(IamVersion.fromString(versionString));
        } else {
            version = Optional.empty();
        }
    }

    /**
     * Returns the current version.
     *
     * @return the current version, empty if it is undefined
     */
    public static Optional<IamVersion> get() {
        return version;
    }

    /**
     * Returns the version string for the current version.
     *
     * @return the version string for the current version.
     */
    public static String getDisplayString() {
        // Falls back to the placeholder text whenever no valid version was read.
        if (version.isPresent()) {
            return version.get().toFullVersionString();
        }
        return VERSION_UNDEFINED;
    }

    private CurrentVersion() {
        // Intentionally Empty
    }
}
