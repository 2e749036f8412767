/*
 * Wraps the configuration root directory and derives the paths of the instances directory and of
 * each instance directory under it.
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.Value;
import lombok.experimental.Accessors;

import java.nio.file.Path;

@Value
@Accessors(fluent = true)
public class IamConfigRoot {
    private static final String INSTANCES_DIRECTORY = "instances";

    Path directory;

    /**
     * Makes the path absolute and normalized, so a relative root "conf" becomes "<working
     * dir>/conf/instances".
     */
    public Path resolveInstancesDirectory() {
        return directory.resolve(INSTANCES_DIRECTORY).toAbsolutePath().normalize();
    }

    /**
     * Appends the name to the absolute instances path without checking it against any pattern.
     */
    public Path resolveInstanceDirectory(final String instanceName) {
        return resolveInstancesDirectory().resolve(instanceName);
    }

    /**
     * Prints only the root directory, not the derived instances path.
     */
    public String toString() {
        return directory.toString();
    }
}
