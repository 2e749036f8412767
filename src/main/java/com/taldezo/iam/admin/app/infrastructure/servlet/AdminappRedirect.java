/*
 * Builds redirect targets inside the Adminapp UI and sends them. AdminappRedirect.of binds the
 * Adminapp configuration to the request. Each path getter prefixes a fixed UI path with the
 * context path from getContextPathWithWAF and wraps the result in an AdminappRedirection. Callers
 * may then drop query parameters or set a forward URL before calling redirect, which writes the
 * response. The incoming request's query string is carried into every redirect target.
 */
package com.taldezo.iam.admin.app.infrastructure.servlet;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.util.ServletUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.Strings;

/**
 * Helper class to perform redirects from a {@link HttpServletRequest}.
 */
public class AdminappRedirect {

    private static final String UI = "/ui/app";
    /**
     * Derived from UI, so it always equals "/ui/app/secure".
     */
    private static final String SECURE = UI + "/secure";

    public static AdminappRedirect of(HttpServletRequest request) {
        return new AdminappRedirect(Adminapp.get(), request);
    }

    private final Adminapp adminapp;
    private final HttpServletRequest request;

    @SuppressFBWarnings(justification = "generated code")
    private AdminappRedirect(Adminapp adminapp, HttpServletRequest request) {
        this.adminapp = adminapp;
        this.request = request;
    }
    
    /**
     * Adds a leading slash only when one is missing, so "ui/app" and "/ui/app" both yield
     * contextPath + "/ui/app".
     */
    private String getRedirectToPath(String path) {
        return ServletUtils.getContextPathWithWAF(request, adminapp.getGatewayConfig()) +
                Strings.CS.prependIfMissing(path, "/");
    }

    public AdminappRedirection getUiPath() {
        return getRedirection(getRedirectToPath(UI));
    }

    public AdminappRedirection getLoginPath() {
        return getRedirection(getRedirectToPath(UI + "/login"));
    }

    public AdminappRedirection getUsersPath() {
        return getRedirection(getRedirectToPath(SECURE + "/users"));
    }

    /**
     * Reuses the users list location and appends the id encoded as a single path segment. For
     * example, context "/admin" and id "42" give "/admin/ui/app/secure/users/42".
     */
    public AdminappRedirection getUsersPath(String userId) {
        return getRedirection(getUsersPath().getLocation() + "/" + UrlUtils.urlEncodePathSegment(userId));
    }

    private AdminappRedirection getRedirection(String path) {
        return new AdminappRedirection(request, path);
    }

    /**
     * Allow modifications on {@link AdminappRedirect} before actually performing the redirection.
     */
    public static final class AdminappRedirection {

        private final String location;
        private final HttpServletRequest request;

        /**
         * Stays empty unless withForwardUrl is called; it is then written as the "Location" query
         * parameter.
         */
        private Optional<String> forwardUrl = Optional.empty();
        /**
         * Collects names across chained calls; the set collapses duplicates.
         */
        private final Set<String> removeParams;

        public AdminappRedirection(HttpServletRequest request, String location) {
            this.request = request;
            this.location = location;
            this.removeParams = new HashSet<>();
        }

        public AdminappRedirection withForwardUrl(String url) {
            forwardUrl = Optional.of(url);
            return this;
        }

        public AdminappRedirection removeParams(String ... params) {
            removeParams.addAll(Arrays.asList(params));
            return this;
        }

        @SuppressFBWarnings(
            value = "UNVALIDATED_REDIRECT",
            justification = "Path of redirect is fixed"
        )
        public void redirect(HttpServletResponse response) throws IOException {
            // replaceQuery copies the whole query string of the current request onto the fixed
            // location, so its parameters travel along unless they are removed below.
            UriBuilder uriBuilder = UriBuilder.fromPath(location)
                    .replaceQuery(request.getQueryString());
            
            // Under the JAX-RS UriBuilder contract, null values remove every value of the named
            // parameter from the query.
            removeParams.forEach(param -> uriBuilder.replaceQueryParam(param, (Object[])null));
            // Runs after the removals, so the forward URL is set as "Location" even when
            // "Location" was also listed for removal.
            forwardUrl.ifPresent(value -> uriBuilder.replaceQueryParam("Location", value));

            String locationWithParams = uriBuilder.build().toString();

            response.sendRedirect(locationWithParams);
        }

        @SuppressFBWarnings(justification = "generated code")
        public String getLocation() {
            return location;
        }
    }
}
