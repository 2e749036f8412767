/*
 * Web application parameters for the service container module. It adds a list of layout
 * directories to the five base values, and module() returns IamModule.SERVICE_CONTAINER. Equality
 * and hashCode include the base class fields, so two instances match only when those fields and
 * the layout directories all match.
 */
package com.taldezo.iam.application.parameters.domain.model;

import com.taldezo.iam.system.module.IamModule;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.nio.file.Path;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public final class ServiceContainerParameters extends WebAppParameters {
    private final List<Path> layoutDirectories;


    public ServiceContainerParameters(String urlPath, List<Log4jConfig> log4jConfigs, String applicationListener, List<Path> classpath, List<Path> classpathExtension, List<Path> layoutDirectories) {
        super(urlPath, log4jConfigs, applicationListener, classpath, classpathExtension);
        this.layoutDirectories = layoutDirectories;
    }

    @Override
    public IamModule module() {
        return IamModule.SERVICE_CONTAINER;
    }
}
