/*
 * Immutable settings for one web-server log: which outputs are on (plain file, structured file,
 * console), the console format and pattern, separate console and file levels, the file directory,
 * name prefix and suffix, and how many days files are kept.
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.Builder;

import java.nio.file.Path;

@Builder
public record WebServerLogParameters(boolean simpleFileOutputEnabled,
                                     boolean structuredFileOutputEnabled,
                                     boolean consoleOutputEnabled,
                                     LogFormat consoleFormat,
                                     String pattern,
                                     String consoleLogLevel,
                                     String fileLogLevel,
                                     Path directory,
                                     String prefix,
                                     String suffix,
                                     int maxDays) {

    /**
     * Each call returns a new, empty builder; any component left unset gets the Java default
     * (false, 0 or null).
     */
    public static WebServerLogParametersBuilder builder() {
        return new WebServerLogParametersBuilder();
    }
}
