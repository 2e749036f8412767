/*
 * Rejects incoming REST requests with a service-unavailable error response while an optional
 * availability service reports the system as unavailable. The check is skipped when a system
 * property turns it off, when no availability service is bound, or when the matched resource class
 * or method carries the opt-out annotation. The service is resolved through a provider on every
 * request, so its presence and its availability answer are read fresh for each call rather than
 * captured at construction.
 */
package com.taldezo.iam.common.infrastructure.filter.general;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableSystemAvailabilityCheck;
import com.taldezo.iam.common.application.service.SystemAvailabilityService;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

import lombok.Builder;

/**
 * A filter that blocks requests while the system is marked as unavailable, unless the check is disabled.
 */
@Provider
@Priority(FilterPriority.CONFIGURATION_3)
@Builder
public final class SystemAvailabilityFilter implements ContainerRequestFilter {
    private final ResourceInfo resourceInfo;
    /**
     * Wrapped in an Optional so the filter still works where no availability service is bound; an
     * empty Optional means no check at all.
     */
    private final jakarta.inject.Provider<Optional<SystemAvailabilityService>> service;

    @Inject
    public SystemAvailabilityFilter(final ResourceInfo resourceInfo,
            final jakarta.inject.Provider<Optional<SystemAvailabilityService>> service) {
        this.resourceInfo = resourceInfo;
        this.service = service;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        // The presence test must come before systemAvailable, which calls get on the Optional and
        // would throw NoSuchElementException on an empty one.
        if (filterDisabled() || !hasSystemAvailabilityService() || checkDisabledOnResource()) {
            return;
        }
        if (!systemAvailable()) {
            requestContext.abortWith(serviceUnavailable().toResponse());
        }
    }

    private static boolean filterDisabled() {
        // Any value other than a case-insensitive "true", including an unset property, leaves the
        // filter enabled.
        return Boolean.parseBoolean(System.getProperty("disable-system-availability-filter", "false"));
    }

    private static ErrorResponse serviceUnavailable() {
        return ErrorResponse.serviceUnavailable().log("Blocking request due to a maintenance message indicating an "
                + "unavailable system.").build();
    }

    private boolean checkDisabledOnResource() {
        // The annotation on either the resource class or the resource method is enough to skip the
        // check.
        return resourceInfo.getResourceClass().getAnnotation(DisableSystemAvailabilityCheck.class) != null
                || resourceInfo.getResourceMethod().getAnnotation(DisableSystemAvailabilityCheck.class) != null;
    }

    private boolean systemAvailable() {
        return service.get().get().isSystemAvailable();
    }

    private boolean hasSystemAvailabilityService() {
        return service.get().isPresent();
    }
}
