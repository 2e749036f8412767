/*
 * Replaces Tomcat's error report valve with one whose report step does nothing, so this valve
 * writes no generated error page into error responses.
 */
package com.taldezo.iam.application.webserver.infrastructure.hardening;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

/**
 * Suppresses the default error report.
 */
public class SecureErrorReportValve extends ErrorReportValve {

    @SuppressWarnings({"RedundantMethodOverride", "EmptyMethod"})
    @Override
    protected void report(final Request request, final Response response, final Throwable throwable) {
    }
}
