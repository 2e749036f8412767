package com.taldezo.iam.admin.app.infrastructure.reporting;

import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.reporting.api.domain.model.data.AuthenteeType;
import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.taldezo.iam.reporting.api.domain.model.data.Engine;
import com.taldezo.iam.reporting.domain.model.data.RequestEnvironmentReportingData;
import com.taldezo.iam.reporting.domain.model.data.RequestEnvironmentReportingData.RequestEnvironmentReportingDataBuilder;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Provides reporting data from the Adminapp for the user agent of the current HTTP request and the authenticated
 * administrator.
 * Attention: This data is used for reporting only; all this data MUST NOT BE used for security purposes.
 */
public final class RequestEnvironmentReportingDataProvider {
    /**
     * Request attribute key under which the builder is cached for the duration of a single
     * request.
     */
    private static final String REQUEST_ENVIRONMENT_REPORTING_DATA = "REQUEST_ENVIRONMENT_REPORTING_DATA";

    /**
     * Generate the request environment data. This is stored as request attribute the first time to avoid unnecessary
     * allocations for further calls during the same request.
     */
    public static RequestEnvironmentReportingDataBuilder requestEnvironmentReportingData(
            HttpServletRequest request, AdminappSession adminappSession) {
        // Only this class writes this attribute because the key is private, so the cast holds.
        RequestEnvironmentReportingDataBuilder builder =
                (RequestEnvironmentReportingDataBuilder)request.getAttribute(REQUEST_ENVIRONMENT_REPORTING_DATA);

        if (builder == null) {
            builder = RequestEnvironmentReportingData.builder(Channel.DEFAULT, Engine.CLASSIC);

            setDefaultAttributes(builder, request);
            setAuthenteeFromAdminappSession(builder, adminappSession);

            request.setAttribute(REQUEST_ENVIRONMENT_REPORTING_DATA, builder);
            return builder;
        }
        
        // The authentee is reapplied to a cached builder so that an admin identity gained later in
        // the same request is reflected.
        setAuthenteeFromAdminappSession(builder, adminappSession);
        return builder;
    }

    private static void setAuthenteeFromAdminappSession(RequestEnvironmentReportingDataBuilder builder,
                                                        AdminappSession adminappSession) {
        // The authentee id is set only for an authenticated session. The provided username is set
        // whenever an admin identity is present. Neither value is cleared when absent, so values
        // from an earlier call stay on the cached builder.
        if (adminappSession.isAuthenticated()) {
            UserIdentity authenticatedAdminIdentity = adminappSession.getAuthenticatedAdminIdentity().get();
            builder.authenteeId(authenticatedAdminIdentity.id().getValue());
        }
        adminappSession.getAuthenticatedAdminIdentity()
                .map(UserIdentity::providedUsername)
                .ifPresent(authenteeProvidedId -> builder.authenteeProvidedId(authenteeProvidedId.getValue()));
    }

    private static void setDefaultAttributes(RequestEnvironmentReportingDataBuilder builder, HttpServletRequest request) {
        // This is null when the client sends no User-Agent header.
        builder.userAgent(request.getHeader("User-Agent"));
        //we assume here that only administrators access this webapp.
        builder.authenteeType(AuthenteeType.ADMIN);
    }

    /**
     * This is a static utility class; the AssertionError also blocks reflective instantiation.
     */
    private RequestEnvironmentReportingDataProvider() {
        throw new AssertionError();
    }
}
