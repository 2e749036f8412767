/*
 * Keeps one reporting-data builder per HTTP request by storing it as a request attribute, so every
 * caller during that request adds to the same builder. The public entry reads the current request
 * from the thread context and hands it to the request-taking variant. That variant creates the
 * builder on first use with the default channel, the classic engine, the request's User-Agent
 * header and the user authentee type.
 */
package com.taldezo.iam.login.app.infrastructure.reporting;

import com.taldezo.iam.login.app.misc.RequestThreadContext;
import com.taldezo.iam.reporting.api.domain.model.data.AuthenteeType;
import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.taldezo.iam.reporting.api.domain.model.data.Engine;
import com.taldezo.iam.reporting.domain.model.data.RequestEnvironmentReportingData;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.http.HttpServletRequest;

public final class RequestEnvironmentReportingDataProvider {

    private static final String REQUEST_ENVIRONMENT_REPORTING_DATA = "REQUEST_ENVIRONMENT_REPORTING_DATA";

    public static RequestEnvironmentReportingData.RequestEnvironmentReportingDataBuilder requestEnvironmentReportingData() {
        return requestEnvironmentReportingData(RequestThreadContext.getRequest());
    }

    @VisibleForTesting
    static RequestEnvironmentReportingData.RequestEnvironmentReportingDataBuilder requestEnvironmentReportingData(final HttpServletRequest request) {
        // The cast throws a ClassCastException if another component stores a different type under
        // this attribute name.
        RequestEnvironmentReportingData.RequestEnvironmentReportingDataBuilder builder =
                (RequestEnvironmentReportingData.RequestEnvironmentReportingDataBuilder) request.getAttribute(REQUEST_ENVIRONMENT_REPORTING_DATA);
        // A builder is created and stored only on the first call for a request. Later calls return
        // that same instance, so values set by earlier callers are kept.
        if (builder == null) {
            builder = RequestEnvironmentReportingData.builder(Channel.DEFAULT, Engine.CLASSIC);
            setDefaultAttributes(builder, request);
            request.setAttribute(REQUEST_ENVIRONMENT_REPORTING_DATA, builder);
            return builder;
        }
        return builder;
    }

    private static void setDefaultAttributes(final RequestEnvironmentReportingData.RequestEnvironmentReportingDataBuilder builder,
                                             final HttpServletRequest request) {
        builder.userAgent(request.getHeader("User-Agent"));
        builder.authenteeType(AuthenteeType.USER);
    }

    private RequestEnvironmentReportingDataProvider() {
        // Throwing here makes even reflective instantiation of this static-only holder fail.
        throw new AssertionError();
    }
}
