/*
 * Deploys the service container module through the generic module deployer and applies shared
 * defaults with a default legacy cookie processor. The configured layout directories serve both
 * for an optional context.xml and as static resource locations, the same sequence the admin app
 * uses.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import com.taldezo.iam.application.parameters.domain.model.ServiceContainerParameters;
import com.taldezo.iam.application.resources.infrastructure.ResourceLocator;
import com.taldezo.iam.application.webserver.infrastructure.deploy.util.inlined.LegacyCookieProcessor;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public final class ServiceContainerDeployer implements Deployer {

    private final ServiceContainerParameters parameters;
    private final ResourceLocator resourceLocator;

    public ServiceContainerDeployer(
        ServiceContainerParameters parameters,
        ResourceLocator resourceLocator
    ) {
        this.parameters = parameters;
        this.resourceLocator = resourceLocator;
    }

    @Override
    public Context deploy(Tomcat tomcat) {
        Context context = new IamWebAppModuleDeployer(parameters, resourceLocator).deploy(tomcat);
        ContextConfigurator.setDefaultValues(context, new LegacyCookieProcessor());

        // The context file is taken from the first directory that holds META-INF/context.xml, and
        // the same list is then mounted for resources in order.
        ContextConfigurator.setContextFile(context, parameters.layoutDirectories());
        ContextConfigurator.addLayoutDirectories(context, parameters.layoutDirectories());

        return context;
    }
}
