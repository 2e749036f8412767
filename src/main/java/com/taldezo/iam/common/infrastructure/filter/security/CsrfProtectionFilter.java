/*
 * Rejects requests that lack a non-blank X-Same-Domain header whenever CSRF protection is enabled
 * in the security settings, regardless of HTTP method. The rejection is a bad-request error
 * carrying the CSRF error code. A resource method can opt out through an annotation naming a
 * predicate class. The Guice injector creates that class, and it is tested against the external
 * URI info; the request passes only if the predicate returns true. Settings, resource info, URI
 * info and the injector are all looked up through providers on each request.
 */
package com.taldezo.iam.common.infrastructure.filter.security;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.infrastructure.filter.general.FilterPriority;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.inject.ConfigurationException;
import com.google.inject.Injector;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

@Provider
@Priority(FilterPriority.HTTP_SECURITY_CSRF)
public final class CsrfProtectionFilter implements ContainerRequestFilter {
    private static final ELogger LOG = ELoggerFactory.getLogger(CsrfProtectionFilter.class);

    /**
     * Only the presence of a non-blank value is checked. A cross-site form post cannot add a
     * custom header, and a cross-origin script must pass CORS, whose allowed headers include this
     * one.
     */
    private static final String CSRF_HEADER = "X-Same-Domain";
    private final jakarta.inject.Provider<SecuritySettings> settings;
    private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;
    private final jakarta.inject.Provider<ResourceInfo> resourceInfo;
    private final jakarta.inject.Provider<Injector> injector;

    @Inject
    public CsrfProtectionFilter(final jakarta.inject.Provider<SecuritySettings> settings,
            final jakarta.inject.Provider<ResourceInfo> resourceInfo,
            final jakarta.inject.Provider<ExternalUriInfo> uriInfo, final jakarta.inject.Provider<Injector> injector) {
        this.settings = settings;
        this.resourceInfo = resourceInfo;
        this.uriInfo = uriInfo;
        this.injector = injector;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        // The short-circuit order means the annotation lookup and predicate creation happen only
        // for requests missing the header while protection is on.
        if (settings.get().csrfProtection() && !hasCsrfProtectionHeader(requestContext) && !isWhitelistedByAnnotation()) {
            var response = ErrorResponse.badRequest()
                    .errorCode(GenericRestErrorCode.CSRF_HEADER_MISSING)
                    .log("Missing 'X-Same-Domain' header in the request, denying access due to possible CSRF. "
                            + "If absolutely required, disable this security check by unchecking the 'CSRF Protection' "
                            + "property in the REST configuration of the respective IAM module.").build().toResponse();

            requestContext.abortWith(response);
        }
    }

    private static boolean hasCsrfProtectionHeader(final ContainerRequestContext requestContext) {
        return StringUtils.isNotBlank(requestContext.getHeaderString(CSRF_HEADER));
    }

    private boolean isWhitelistedByAnnotation() {

        Method method = resourceInfo.get().getResourceMethod();
        // Without a matched resource method, no opt-out is possible.
        if (method == null) {
            return false;
        }

        DisableCsrfFilter annotation = method.getAnnotation(DisableCsrfFilter.class);
        if (annotation == null) {
            return false;
        }

        try {
            // The injector builds the predicate named by the annotation; because it receives the
            // external URI, the opt-out can depend on the requested address.
            Predicate<ExternalUriInfo> predicate = injector.get().getInstance(annotation.value());
            return predicate.test(uriInfo.get());
        } catch (ConfigurationException ignored) {
            // A predicate the injector cannot configure is logged and counted as not whitelisted,
            // so the header stays mandatory.
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Could not create instance of " + annotation.value().getName());
        }

        return false;
    }
}
