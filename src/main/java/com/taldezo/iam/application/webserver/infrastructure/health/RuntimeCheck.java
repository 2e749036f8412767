/*
 * A liveness check that always reports "runtime" as UP and attaches JVM facts as data: process,
 * uptime, compilation, heap and load figures. The management beans are looked up once per
 * instance, while their values are read again on every call.
 */
package com.taldezo.iam.application.webserver.infrastructure.health;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.time.Instant;

import org.eclipse.microprofile.health.HealthCheck;
import org.eclipse.microprofile.health.HealthCheckResponse;

public class RuntimeCheck implements HealthCheck {

    private final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
    private final CompilationMXBean compilationBean = ManagementFactory.getCompilationMXBean();
    private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private final OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();

    @Override
    public HealthCheckResponse call() {
        // heap usage is a snapshot, so it is taken on every call
        final MemoryUsage memoryUsageBean = memoryBean.getHeapMemoryUsage();
        return HealthCheckResponse.named("runtime")
                .up()
                .withData("pid", runtimeBean.getPid())
                .withData("startTime", formatTimestamp(runtimeBean.getStartTime()))
                .withData("uptime", runtimeBean.getUptime())
                .withData("version", runtimeBean.getVmVersion())
                .withData("compilationTime", compilationBean.getTotalCompilationTime())
                .withData("memoryMax", memoryUsageBean.getMax())
                .withData("memoryCommitted", memoryUsageBean.getCommitted())
                .withData("memoryUsed", memoryUsageBean.getUsed())
                .withData("systemLoadAverage", Double.toString(operatingSystemBean.getSystemLoadAverage()))
                .build();
    }

    private static String formatTimestamp(long timestamp) {
        return Instant.ofEpochMilli(timestamp).toString();
    }

}
