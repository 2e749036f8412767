/*
 * Maps a Log4j config variable to the matching XML file in the application's Log4j config
 * directory. LOG4J_COMMON and LOG4J_BASE share base.xml, and any other constant of the enum
 * throws.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import com.taldezo.iam.application.parameters.domain.model.ParameterVariableSpec;
import com.taldezo.iam.application.resources.infrastructure.ApplicationResource;
import com.taldezo.iam.application.resources.infrastructure.ResourceLocator;

import java.nio.file.Path;

final class Log4jConfigResources {

    private final ResourceLocator resourceLocator;

    Log4jConfigResources(ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    Path resolveConfig(ParameterVariableSpec variable) {
        // The directory is looked up on every call rather than cached.
        Path dir = resourceLocator.getPath(ApplicationResource.LOG4J_CONFIG_DIR);
        return switch (variable) {
            case LOG4J_COMMON, LOG4J_BASE -> dir.resolve("base.xml");
            case LOG4J_STRUCTURED_STDOUT -> dir.resolve("structured-stdout.xml");
            case LOG4J_STRUCTURED_FILE -> dir.resolve("structured-file.xml");
            case LOG4J_MAIN -> dir.resolve("main.xml");
            default -> throw new IllegalStateException("Unknown Log4j config variable: " + variable);
        };
    }
}
