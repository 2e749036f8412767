/*
 * Deploys the H2 database web console as its own servlet-only context at the configured URL path.
 * The console servlet is mapped to every request and is pointed at the data directory for its
 * settings file.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import com.taldezo.iam.application.parameters.domain.model.H2Parameters;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.h2.server.web.JakartaWebServlet;

public final class H2Deployer implements Deployer {

    private final H2Parameters parameters;

    public H2Deployer(H2Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public Context deploy(Tomcat tomcat) {
        // A null document base gives a context without static files, so every request goes to the
        // servlet.
        Context context = tomcat.addContext(parameters.urlPath(), null);
        Wrapper wrapper = Tomcat.addServlet(context, "h2-console", new JakartaWebServlet());
        // Allow access from outside of localhost.
        wrapper.addInitParameter("webAllowOthers", "");
        // Directory of the H2 console's properties file.
        wrapper.addInitParameter("properties", parameters.dataDir().toString());
        wrapper.addMapping("/*");
        return context;
    }
}
