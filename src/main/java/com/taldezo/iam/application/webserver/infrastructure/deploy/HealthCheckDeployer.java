/*
 * Publishes liveness and readiness endpoints under /health, restricted to the configured remote IP
 * addresses. When a health check port is configured, it builds a separate Tomcat service with its
 * own connector, engine, host and context, so the endpoints are reachable only on that port.
 * Otherwise it adds a plain /health context to the main Tomcat. Both paths then get the same
 * session timeout, address valve, servlets and filter.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import com.taldezo.iam.application.parameters.domain.model.ApplicationParameters;
import com.taldezo.iam.application.parameters.domain.model.HealthCheckParameters;
import com.taldezo.iam.application.webserver.infrastructure.filter.NoAccessLogFilter;
import com.taldezo.iam.application.webserver.infrastructure.health.LivenessServlet;
import com.taldezo.iam.application.webserver.infrastructure.health.ReadinessServlet;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardService;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.RemoteAddrValve;
import org.apache.catalina.valves.RequestFilterValve;

public final class HealthCheckDeployer implements Deployer {

    /**
     * The full application parameters are kept because the servlets receive them, not only the
     * health check part.
     */
    private final ApplicationParameters parameters;

    public HealthCheckDeployer(ApplicationParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public Context deploy(Tomcat tomcat) {
        Context context = addHealthContext(tomcat);
        // A negative timeout means sessions never expire by time.
        context.setSessionTimeout(-1);
        ((StandardContext) context).addValve(allowedIpAddresses(parameters.healthCheck()));
        addLivenessServlet(context);
        addReadinesservlet(context);
        // The filter covers every path of the health context.
        ContextConfigurator.addFilter(context, NoAccessLogFilter.class, "/*");
        return context;
    }

    private Context addHealthContext(Tomcat tomcat) {
        // The service is added to the server first; the connector, engine and host are then linked
        // in turn before the context is attached to the host.
        if (parameters.healthCheck().port().isPresent()) {
            // Separate service with its own connector on the health check port.
            StandardService healthService = createHealthService(tomcat);
            createConnector(healthService, parameters.healthCheck().port().get());
            StandardEngine healthEngine = createHealthEngine(healthService);
            StandardHost healthHost = createHealthHost(healthEngine);
            return createHealthContext(healthHost);
        }
        return tomcat.addContext("/health", null);
    }

    private void createConnector(StandardService healthService, Integer port) {
        Connector healthConnector = new Connector();
        healthConnector.setProperty("address", "0.0.0.0"); // Listen on all interfaces.
        healthConnector.setPort(port);
        healthService.addConnector(healthConnector);
    }

    private static StandardService createHealthService(Tomcat tomcat) {
        StandardService healthService = new StandardService();
        healthService.setName("Health Service");
        tomcat.getServer().addService(healthService);
        return healthService;
    }

    private static StandardEngine createHealthEngine(StandardService healthService) {
        StandardEngine healthEngine = new StandardEngine();
        healthEngine.setName("Health Engine");
        // The default host name matches the host created next, so requests arriving on the health
        // port land there.
        healthEngine.setDefaultHost("localhost");
        healthService.setContainer(healthEngine);
        return healthEngine;
    }

    private static StandardHost createHealthHost(StandardEngine healthEngine) {
        StandardHost healthHost = new StandardHost();
        healthHost.setName("localhost");
        healthEngine.addChild(healthHost);
        return healthHost;
    }

    private static StandardContext createHealthContext(StandardHost healthHost) {
        StandardContext healthContext = new StandardContext();
        healthContext.setName("Health Context");
        healthContext.setPath("/health");
        // Marks the context as configured, as it has no web.xml.
        healthContext.addLifecycleListener(new Tomcat.FixContextListener());
        healthHost.addChild(healthContext);
        return healthContext;
    }

    private void addLivenessServlet(Context context) {
        LivenessServlet servlet = new LivenessServlet(parameters);
        Wrapper wrapper = Tomcat.addServlet(context, LivenessServlet.class.getSimpleName(), servlet);
        // Both the exact /live mapping and the wildcard reach this servlet, so any path other than
        // /ready falls back to it.
        wrapper.addMapping("/*");
        wrapper.addMapping("/live");
    }

    private void addReadinesservlet(Context context) {
        ReadinessServlet servlet = new ReadinessServlet(parameters);
        Wrapper wrapper = Tomcat.addServlet(context, ReadinessServlet.class.getSimpleName(), servlet);
        wrapper.addMapping("/ready");
    }

    private static RequestFilterValve allowedIpAddresses(HealthCheckParameters parameters) {
        RemoteAddrValve valve = new RemoteAddrValve();
        // RemoteAddrValve treats the allowed addresses as a regular expression matched against the
        // client address.
        valve.setAllow(parameters.allowedRemoteIpAddresses());
        return valve;
    }
}
