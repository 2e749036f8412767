/*
 * Names one configuration instance and its directory, and derives paths inside it: the optional
 * instance.properties file and the profiles and log4j subdirectories. The constructor checks the
 * name against a pattern, so an instance always holds a valid name. The name "common" marks a
 * shared instance.
 */
package com.taldezo.iam.application.parameters.domain.model;

import com.google.common.base.Preconditions;

import lombok.Value;
import lombok.experimental.Accessors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

@Value
@Accessors(fluent = true)
public class IamInstance {
    /**
     * The first character must be a word character or a hyphen, and dots may only follow it. So
     * "prod-1.eu" matches, while ".hidden" and the empty string do not.
     */
    private static final Pattern INSTANCE_NAME_PATTERN = Pattern.compile("^[\\w-]+[\\w-.]*$");

    public static final String INSTANCE_PROPERTIES_FILE_NAME = "instance.properties";

    private static final String PROFILES_DIRECTORY = "profiles";

    private static final String LOG4J_DIRECTORY = "log4j";

    public static final String COMMON_INSTANCE = "common";

    String name;
    Path directory;

    /**
     * A name that fails the pattern throws IllegalArgumentException with the given message, and
     * the directory is never stored.
     */
    public IamInstance(final String name, final Path directory) {
        Preconditions.checkArgument(isValidInstanceName(name), "name must match pattern");
        this.name = name;
        this.directory = Objects.requireNonNull(directory);
    }

    public static boolean isValidInstanceName(String name) {
        return INSTANCE_NAME_PATTERN.matcher(name).matches();
    }

    /**
     * Checks the file system on each call and returns empty when the file is missing or is not a
     * regular file, such as a directory.
     */
    public Optional<Path> parametersFile() {
        Path parametersFile = directory.resolve(INSTANCE_PROPERTIES_FILE_NAME);
        if (Files.isRegularFile(parametersFile)) {
            return Optional.of(parametersFile);
        } else {
            return Optional.empty();
        }
    }

    /**
     * The path is only built here; whether the directory exists is never checked.
     */
    public Path profilesDirectory() {
        return directory.resolve(PROFILES_DIRECTORY);
    }

    public Path log4jDirectory() {
        return directory.resolve(LOG4J_DIRECTORY);
    }

    /**
     * The match ignores case, so an instance named "Common" also counts as the common one.
     */
    public boolean isCommon() {
        return COMMON_INSTANCE.equalsIgnoreCase(name);
    }
}
