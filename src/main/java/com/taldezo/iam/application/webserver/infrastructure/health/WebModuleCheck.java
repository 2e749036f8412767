/*
 * Reports the health of one deployed web module by looking it up in the platform JMX MBean server.
 * call finds a WebModule MBean whose name ends with the configured path, then reads its state and
 * counters from that MBean. The module is up only when its state is exactly STARTED. A module that
 * cannot be found, a malformed query name or a JMX error each yield a down response named by the
 * identifier.
 */
package com.taldezo.iam.application.webserver.infrastructure.health;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.eclipse.microprofile.health.HealthCheck;
import org.eclipse.microprofile.health.HealthCheckResponse;

public final class WebModuleCheck implements HealthCheck {

    private final String identifier;
    private final String path;
    private final MBeanServer mBeanServer;

    public WebModuleCheck(final String identifier, final String path) {
        this.identifier = identifier;
        this.path = path;
        // The platform server is fetched once here and reused by every call, so each check queries
        // the live registry again.
        this.mBeanServer = ManagementFactory.getPlatformMBeanServer();
    }

    @Override
    public HealthCheckResponse call() {
        try {
            // A web module that cannot be found reports down.
            return getWebModuleObjectName()
                    .map(this::checkWebModule)
                    .orElseGet(this::down);
        } catch (final MalformedObjectNameException e) {
            return down();
        }
    }

    private Optional<ObjectName> getWebModuleObjectName() throws MalformedObjectNameException {
        // Matches WebModule MBeans in any JMX domain.
        final Set<ObjectName> webModules = mBeanServer.queryNames(new ObjectName("*:j2eeType=WebModule,*"), null);
        // This is a suffix match, so "/auth" also matches a name ending in "/x/auth". The set has
        // no defined order, which decides among several matches.
        return webModules.stream()
                .filter(
                        object -> object.getKeyProperty("name").endsWith(path)
                )
                .findFirst();
    }

    private HealthCheckResponse checkWebModule(final ObjectName webModule) {
        try {
            // Only an exact "STARTED" gives up; any other state, including null, still attaches
            // the four counters below but with status down.
            final String webModuleState = (String) mBeanServer.getAttribute(webModule, "stateName");
            return HealthCheckResponse.named(identifier)
                    .status("STARTED".equals(webModuleState))
                    .withData("startTime", formatTimestamp((long) mBeanServer.getAttribute(webModule, "startTime")))
                    .withData("startupTime", (long) mBeanServer.getAttribute(webModule, "startupTime"))
                    .withData("requestCount", (long) mBeanServer.getAttribute(webModule, "requestCount"))
                    .withData("processingTime", (long) mBeanServer.getAttribute(webModule, "processingTime"))
                    .build();
        } catch (final JMException e) {
            // A missing attribute or MBean reports down without any data.
            return down();
        }
    }

    /**
     * Shared by each failure path, so a down response from here never carries data, unlike a down
     * from a module in another state.
     */
    private HealthCheckResponse down() {
        return HealthCheckResponse.named(identifier)
                .down()
                .build();
    }

    /**
     * Treats the value as epoch milliseconds and renders it as an ISO-8601 string in UTC, ending
     * in Z.
     */
    private static String formatTimestamp(long timestamp) {
        return Instant.ofEpochMilli(timestamp).toString();
    }
}
