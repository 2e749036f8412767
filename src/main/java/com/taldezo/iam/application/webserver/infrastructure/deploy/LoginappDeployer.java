/*
 * Deploys the login web module through the generic module deployer and then adds loginapp-specific
 * setup: a legacy cookie processor tuned by parameters, and layout directories ending with the
 * built-in default layout. It also adds an optional UI customization directory or ZIP and optional
 * SPA resource sets, both served under /ui. Configured paths are checked up front, so a missing or
 * wrong path stops deployment with an IllegalStateException.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import com.taldezo.iam.application.parameters.domain.model.LoginappParameters;
import com.taldezo.iam.application.resources.infrastructure.ApplicationResource;
import com.taldezo.iam.application.resources.infrastructure.ResourceLocator;
import com.taldezo.iam.application.webserver.infrastructure.deploy.util.inlined.LegacyCookieProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public final class LoginappDeployer implements Deployer {

    private final LoginappParameters parameters;
    private final ResourceLocator resourceLocator;

    public LoginappDeployer(LoginappParameters parameters, ResourceLocator resourceLocator) {
        this.parameters = parameters;
        this.resourceLocator = resourceLocator;
    }

    @Override
    public Context deploy(Tomcat tomcat) {
        Context context = new IamWebAppModuleDeployer(parameters, resourceLocator).deploy(tomcat);
        ContextConfigurator.setDefaultValues(context, createLegacyCookieProcessor());

        // Configured directories come first and the default comes last, so configured files shadow
        // default ones and a configured context.xml is preferred.
        var layoutDirs = getLayoutDirectories();
        ContextConfigurator.setContextFile(context, layoutDirs);
        ContextConfigurator.addLayoutDirectories(context, layoutDirs);

        parameters.uiCustomizations()
            .ifPresent(customizations -> {
                // Only existence is checked here: a directory is mounted as is, and any other path
                // is read as a ZIP.
                if (Files.notExists(customizations)) {
                    throw new IllegalStateException(
                        "Loginapp UI customizations file does not exist: "+ customizations);
                }
                ContextConfigurator.addSpaCustomizationResource(context, customizations, "/ui");
            });

        parameters.uiResourceSetBasePath()
            .ifPresent(uiResourceSetBasePath -> {
                if (Files.notExists(uiResourceSetBasePath)) {
                    throw new IllegalStateException(
                        "Loginapp UI resource set base path does not exist: %s"
                            .formatted(uiResourceSetBasePath)
                    );
                }
                // Must be a directory because the resource sets are read from ZIP files inside it.
                if (!Files.isDirectory(uiResourceSetBasePath)) {
                    throw new IllegalStateException(
                        "Loginapp UI resource set base path is not a directory: %s"
                            .formatted(uiResourceSetBasePath)
                    );
                }
                // Added after the customizations, so it is searched after them for /ui resources.
                ContextConfigurator.addSpaResourceSets(context, uiResourceSetBasePath, "/ui");
            });

        return context;
    }

    private List<Path> getLayoutDirectories() {
        Path defaultLayoutDir = resourceLocator.getPath(ApplicationResource.LOGINAPP_LAYOUT_DEFAULT);
        // For example, configured directories [a, b] plus the default d give [a, b, d].
        return Stream.concat(parameters.layoutDirectories().stream(), Stream.of(defaultLayoutDir))
                .collect(Collectors.toList());
    }

    private LegacyCookieProcessor createLegacyCookieProcessor() {
        LegacyCookieProcessor cookieProcessor = new LegacyCookieProcessor();

        // These two flags come from the parameters; all other settings keep the processor's
        // defaults.
        cookieProcessor.setAllowEqualsInValue(parameters.allowEqualsInValue());
        cookieProcessor.setAllowHttpSepsInV0(parameters.allowHttpSepsInV0());

        return cookieProcessor;
    }
}
