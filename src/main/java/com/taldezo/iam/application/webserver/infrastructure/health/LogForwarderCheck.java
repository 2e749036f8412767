/*
 * Reports the log forwarder as UP or DOWN by reading the "Status" attribute of the MBean
 * registered under STATUS_OBJECT_NAME. By default it reads from the platform MBean server; the
 * package-private constructor lets another server be passed in.
 */
package com.taldezo.iam.application.webserver.infrastructure.health;

import com.google.common.annotations.VisibleForTesting;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.eclipse.microprofile.health.HealthCheck;
import org.eclipse.microprofile.health.HealthCheckResponse;
import org.eclipse.microprofile.health.HealthCheckResponseBuilder;

public final class LogForwarderCheck implements HealthCheck {

    static final String STATUS_OBJECT_NAME = "com.taldezo.iam:type=LogForwarderStatus";
    private static final String CHECK_NAME = "logforwarder";

    private final MBeanServer mBeanServer;

    public LogForwarderCheck() {
        this(ManagementFactory.getPlatformMBeanServer());
    }

    @VisibleForTesting
    LogForwarderCheck(final MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    @Override
    public HealthCheckResponse call() {
        final HealthCheckResponseBuilder response = HealthCheckResponse.named(CHECK_NAME);
        try {
            final String status = (String) mBeanServer.getAttribute(new ObjectName(STATUS_OBJECT_NAME), "Status");
            // Only the exact string "UP" counts as up; null or any other value, such as "up",
            // gives DOWN.
            response.status("UP".equals(status));
        } catch (final JMException e) {
            response.down();
        }
        return response.build();
    }
}
