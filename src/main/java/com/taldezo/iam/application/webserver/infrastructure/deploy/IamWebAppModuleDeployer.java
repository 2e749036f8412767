/*
 * Deploys a web module as a full Tomcat webapp. Its document base comes from the resource locator,
 * jar scanning is narrowed, classpath entries and an optional listener are added, and each Log4j
 * config is resolved to a URI and passed as context parameters. Spring applications get
 * logging.config with overrides; others get a reversed log4jConfiguration list. The other module
 * deployers call this first and build on the returned context.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import com.taldezo.iam.application.parameters.domain.model.WebAppParameters;
import com.taldezo.iam.application.resources.infrastructure.ResourceLocator;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public final class IamWebAppModuleDeployer implements Deployer {

    private final WebAppParameters parameters;
    private final ResourceLocator resourceLocator;

    public IamWebAppModuleDeployer(WebAppParameters parameters, ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
        this.parameters = parameters;
    }

    @Override
    public Context deploy(Tomcat tomcat) {
        Path docBase = resourceLocator.getDocBase(parameters.module());
        Context context = tomcat.addWebapp(parameters.urlPath(), docBase.toString());
        ContextConfigurator.setJarScanner(context);
        ContextConfigurator.addToWebappClasspath(context, parameters.classpath());
        // Extension entries are added after the base classpath, as further pre-resources.
        ContextConfigurator.addToWebappClasspath(context, parameters.classpathExtension());
        parameters.applicationListener().ifPresent(context::addApplicationListener);

        var builtIn = new Log4jConfigResources(resourceLocator);
        // Each config is either an explicit path or a variable mapped to a built-in file. A config
        // with neither throws NoSuchElementException.
        List<URI> log4jConfigs = parameters.log4jConfigs().stream()
            .map(config -> config.getPath()
                .orElseGet(() -> builtIn.resolveConfig(config.getVariable().orElseThrow())))
            .map(Path::toUri)
            .toList();

        if (parameters.isSpringApplication()) {
            ContextConfigurator.setSpringLog4jConfiguration(context, log4jConfigs);
        } else {
            ContextConfigurator.setLog4jConfiguration(context, log4jConfigs);
        }

        return context;
    }
}
