/*
 * Request filter that runs before each resource method and checks two things: that the matched
 * resource class is a known SAML2 endpoint, and that the configuration for its side exists. It
 * sorts the class from the injected ResourceInfo into IdP or SP using two fixed sets. It then asks
 * SamlConfig, with the current ConfigurationContext, for that side's flow configuration. An
 * unknown class is logged and aborted with 500, and a known class whose side has no configuration
 * is aborted with 404. Otherwise the request continues untouched. Both providers are dereferenced
 * inside each call, never in the constructor, so values are looked up per request.
 */
package com.taldezo.iam.saml2.infrastructure.jersey.filter;

import com.taldezo.iam.common.infrastructure.filter.general.FilterPriority;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.infrastructure.resource.Saml2IdpArtifactResolutionResource;
import com.taldezo.iam.saml2.infrastructure.resource.Saml2IdpSloResource;
import com.taldezo.iam.saml2.infrastructure.resource.Saml2IdpSsoResource;
import com.taldezo.iam.saml2.infrastructure.resource.Saml2SpSloResource;
import com.taldezo.iam.saml2.infrastructure.resource.Saml2SpSsoResource;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.Set;

import lombok.NonNull;

/**
 * If the config is not present return a 404.
 */
@Priority(FilterPriority.CONFIGURATION_1)
@Provider
public final class Saml2FlowConfigPresentFilter implements ContainerRequestFilter {
    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2FlowConfigPresentFilter.class);
    /**
     * Membership uses exact Class equality, so a subclass of one of these resources would not
     * match. The IdP and SP sets share no class, so a resource lands in at most one of them.
     */
    private static final Set<Class<?>> IDP_ENDPOINTS = Set.of(
            Saml2IdpSsoResource.class,
            Saml2IdpSloResource.class,
            Saml2IdpArtifactResolutionResource.class);
    private static final Set<Class<?>> SP_ENDPOINTS = Set.of(
            Saml2SpSsoResource.class,
            Saml2SpSloResource.class);

    /**
     * Held as providers rather than values, because the filter instance outlives any single
     * request.
     */
    private final jakarta.inject.Provider<ConfigurationContext> context;
    private final jakarta.inject.Provider<ResourceInfo> resourceInfo;

    @Inject
    public Saml2FlowConfigPresentFilter(final @NonNull jakarta.inject.Provider<ConfigurationContext> context,
                                        final @NonNull jakarta.inject.Provider<ResourceInfo> resourceInfo) {
        this.context = context;
        this.resourceInfo = resourceInfo;
    }

    /**
     * The unknown-resource check comes first, so SamlConfig is only ever queried for classes that
     * belong to a known side. Trace for Saml2SpSloResource with no SP configuration:
     * isNoSaml2Resource is false, the IdP check is false because the class is not in
     * IDP_ENDPOINTS, and the SP check is true, so the result is 404. With SP configuration
     * present, all checks are false and the filter does nothing.
     */
    @Override
    public void filter(final ContainerRequestContext requestContext) {
        if (isNoSaml2Resource()) {
            LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE,
                    "Unknown resource: " + resourceInfo.get().getResourceClass().getName());
            // The warning carries the fully qualified class name, which is needed to spot a
            // resource registered in the extension but missing from the sets above.
            requestContext.abortWith(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        } else if (isIdpResourceWithoutConfig() || isSpResourceWithoutConfig()) {
            requestContext.abortWith(Response.status(Response.Status.NOT_FOUND).build());
        }
    }

    private boolean isNoSaml2Resource() {
        return !isSaml2IdpResource(resourceInfo.get().getResourceClass())
                && !isSaml2SpResource(resourceInfo.get().getResourceClass());
    }

    /**
     * True only for an SP endpoint whose SP flow configuration, read from the current context, is
     * empty. IdP configuration plays no part here.
     */
    private boolean isSpResourceWithoutConfig() {
        return isSaml2SpResource(resourceInfo.get().getResourceClass())
                && SamlConfig.getFlowSpConfig(context.get()).isEmpty();
    }

    /**
     * The IdP mirror of the SP check: it reads only the IdP flow configuration and ignores the SP
     * one.
     */
    private boolean isIdpResourceWithoutConfig() {
        return isSaml2IdpResource(resourceInfo.get().getResourceClass())
                && SamlConfig.getFlowIdpConfig(context.get()).isEmpty();
    }

    /**
     * Package-private static so tests can classify a class without building a filter or its
     * providers.
     */
    @VisibleForTesting
    static boolean isSaml2IdpResource(final Class<?> resourceClass) {
        return IDP_ENDPOINTS.contains(resourceClass);
    }

    @VisibleForTesting
    static boolean isSaml2SpResource(final Class<?> resourceClass) {
        return SP_ENDPOINTS.contains(resourceClass);
    }

    /**
     * build passes whatever was set straight to the constructor; a field never set is passed as
     * null.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static Saml2FlowConfigPresentFilterBuilder builder() {
        return new Saml2FlowConfigPresentFilterBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static class Saml2FlowConfigPresentFilterBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private jakarta.inject.Provider<ConfigurationContext> context;
        @SuppressFBWarnings(justification = "generated code")
        private jakarta.inject.Provider<ResourceInfo> resourceInfo;

        @SuppressFBWarnings(justification = "generated code")
        Saml2FlowConfigPresentFilterBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2FlowConfigPresentFilterBuilder context(final jakarta.inject.Provider<ConfigurationContext> context) {
            this.context = context;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2FlowConfigPresentFilterBuilder resourceInfo(final jakarta.inject.Provider<ResourceInfo> resourceInfo) {
            this.resourceInfo = resourceInfo;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2FlowConfigPresentFilter build() {
            return new Saml2FlowConfigPresentFilter(context, resourceInfo);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "Saml2FlowConfigPresentFilter.Saml2FlowConfigPresentFilterBuilder(context="
                    + context + ", resourceInfo=" + resourceInfo + ")";
        }
    }
}
