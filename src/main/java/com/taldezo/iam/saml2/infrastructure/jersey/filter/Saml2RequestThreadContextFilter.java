/*
 * Request filter that fills Saml2RequestThreadContext with the current servlet request, servlet
 * response and configuration context before the resource runs. For a request with a form-encoded
 * body, it buffers the body, reads it as a Form and stores a FormParamHttpServletRequestWrapper
 * built from the servlet request and the form's parameter map. For any other request, it stores
 * the servlet request as it is. The three injected providers are resolved on every call. The
 * context is only filled here, so code that reads Saml2RequestThreadContext depends on this filter
 * having run earlier in the same request.
 */
package com.taldezo.iam.saml2.infrastructure.jersey.filter;

import com.taldezo.iam.common.infrastructure.request.FormParamHttpServletRequestWrapper;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.Provider;

import org.glassfish.jersey.message.internal.MediaTypes;
import org.glassfish.jersey.server.ContainerRequest;

/**
 * In the SAML2 flow we will need the request/response to access all other sorts of things so we set up a request
 * thread context with everything pulled in from guice.
 */
@Priority(5002)
@Provider
public final class Saml2RequestThreadContextFilter implements ContainerRequestFilter {
    /**
     * These providers are assigned only in the constructor and read only in filter.
     */
    private jakarta.inject.Provider<HttpServletRequest> request;

    private jakarta.inject.Provider<HttpServletResponse> response;

    private jakarta.inject.Provider<ConfigurationContext> context;

    @Inject
    public Saml2RequestThreadContextFilter(final jakarta.inject.Provider<HttpServletRequest> request,
                                           final jakarta.inject.Provider<HttpServletResponse> response,
                                           final jakarta.inject.Provider<ConfigurationContext> context) {
        this.request = request;
        this.response = response;
        this.context = context;
    }

    /**
     * The pattern match requires Jersey's own ContainerRequest, since buffering and typed reading
     * come from that class. MediaTypes.typeEqual compares only type and subtype, so
     * "application/x-www-form-urlencoded; charset=UTF-8" still takes the form branch. A bodiless
     * POST, or a JSON body, takes the else branch.
     */
    @Override
    public void filter(final ContainerRequestContext requestContext) {
        if (requestContext instanceof ContainerRequest containerRequest
                && containerRequest.hasEntity()
                && MediaTypes.typeEqual(MediaType.APPLICATION_FORM_URLENCODED_TYPE, containerRequest.getMediaType())) {
            // Without buffering, readEntity would consume the input stream and later readers of
            // the body, such as form parameters injected into the resource method, would find it
            // empty.
            containerRequest.bufferEntity();
            // Reading into Form decodes the URL-encoded body. For example, "a=1&a=2&b=x" becomes a
            // map where a holds two values and b holds one.
            final var form = containerRequest.readEntity(Form.class);
            // The wrapper receives the decoded parameter map together with the original request,
            // so the context is built from the body parameters.
            Saml2RequestThreadContext.fillWith(new FormParamHttpServletRequestWrapper(request.get(), form.asMap()),
                    response.get(), context.get());
        } else {
            // Non-form requests are stored unwrapped; only what the servlet request itself exposes
            // is available through the context.
            Saml2RequestThreadContext.fillWith(request.get(), response.get(), context.get());
        }
    }

    /**
     * Unset builder fields reach the constructor as null.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static Saml2RequestThreadContextFilterBuilder builder() {
        return new Saml2RequestThreadContextFilterBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static class Saml2RequestThreadContextFilterBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private jakarta.inject.Provider<HttpServletRequest> request;
        @SuppressFBWarnings(justification = "generated code")
        private jakarta.inject.Provider<HttpServletResponse> response;
        @SuppressFBWarnings(justification = "generated code")
        private jakarta.inject.Provider<ConfigurationContext> context;

        @SuppressFBWarnings(justification = "generated code")
        Saml2RequestThreadContextFilterBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2RequestThreadContextFilterBuilder request(final jakarta.inject.Provider<HttpServletRequest> request) {
            this.request = request;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2RequestThreadContextFilterBuilder response(final jakarta.inject.Provider<HttpServletResponse> response) {
            this.response = response;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2RequestThreadContextFilterBuilder context(final jakarta.inject.Provider<ConfigurationContext> context) {
            this.context = context;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2RequestThreadContextFilter build() {
            return new Saml2RequestThreadContextFilter(request, response, context);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "Saml2RequestThreadContextFilter.Saml2RequestThreadContextFilterBuilder(request=" + request +
                    ", response=" + response + ", context=" + context + ")";
        }
    }
}
