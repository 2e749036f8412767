/*
 * Builds a request-scoped RequestMethodInfo from the matched JAX-RS resource method and the
 * request URI. It classifies the request as session-less or not, as a UI or one-shot endpoint or
 * not, and records whether response delay is disabled. Only this record is exposed from the
 * private module.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.infrastructure.request.RequestMethodInfo;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.UriInfo;

import java.lang.reflect.Method;
import java.net.URI;

/**
 * Provides information about the Request Method, e.g. if it is session-less, if it is a UI endpoint or not.
 */
public final class RequestMethodInfoModule extends PrivateModule {

    /**
     * Request scope means the classification is computed once per request and shared by every
     * injection point within that request.
     */
    @Provides
    @Exposed
    @RequestScoped
    RequestMethodInfo provideRequestMethodInfo(final ResourceInfo resourceInfo, final UriInfo uriInfo) {
        final URI requestUri = uriInfo.getRequestUri();
        final Method method = resourceInfo.getResourceMethod();
        // ResourceInfo yields no method when no resource method was matched. Such requests are
        // treated as session-less with response delay disabled, and are not flagged as UI or
        // one-shot.
        if (null == method) {
            return RequestMethodInfo.builder()
                    .methodExists(false)
                    .sessionLessEndpoint(true)
                    .uiEndpoint(false)
                    .responseDelayDisabled(true)
                    .oneShotEndpoint(false)
                    .requestUri(requestUri)
                    .build();
        } else {
            // Only GET methods without RequiresWritableSession count as session-less. A GET marked
            // RequiresWritableSession is not session-less, and neither is any non-GET method.
            final boolean isSessionLess = method.isAnnotationPresent(GET.class) && !method.isAnnotationPresent(RequiresWritableSession.class);
            // The UI and one-shot flags are plain substring tests on the ASCII URI: /app/ui/login
            // matches, but /app/ui without a trailing slash does not.
            return RequestMethodInfo.builder()
                    .methodExists(true)
                    .sessionLessEndpoint(isSessionLess)
                    .uiEndpoint(requestUri.toASCIIString().contains("/ui/"))
                    .responseDelayDisabled(method.isAnnotationPresent(DisableResponseDelay.class))
                    .oneShotEndpoint(requestUri.toASCIIString().contains("/one-shot/"))
                    .requestUri(requestUri)
                    .build();
        }
    }

    @Override
    protected void configure() {
    }
}
