/*
 * Serves a directory of static files as its own context through Tomcat's default servlet, without
 * processing any web.xml.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Deploys static files.
 * <p>
 * Adds a context to the given tomcat, with the given context path.
 * <p>
 * Maps all requests to the default servlet, with welcome file index.html.
 */
public final class ResourceDeployer implements Deployer {

    private final String contextPath;
    private final Path docBase;

    public ResourceDeployer(String contextPath, Path docBase) {
        this.contextPath = contextPath;
        this.docBase = docBase;
    }

    /**
     * Create a {@code context} element, with the following serving rules:
     * <ul>
     * <li> All requests are served by the default servlet.
     * <li> Welcome file is index.html.
     * </ul>
     * @param tomcat tomcat instance to add the context
     */
    @Override
    public Context deploy(Tomcat tomcat) {
        // The document base is the directory from which the default servlet reads files.
        Context context = tomcat.addContext(contextPath, docBase.toString());
        Tomcat.addServlet(context, "default", "org.apache.catalina.servlets.DefaultServlet");
        // Mapping "/" makes the servlet the fallback for every request not matched otherwise. A
        // request for a directory is answered with its index.html when one is present.
        context.addServletMappingDecoded("/", "default");
        context.addWelcomeFile("index.html");
        return context;
    }
}
