/*
 * Serves the i18n key-values for the UI on GET requests. init builds a single I18nCache from a
 * JSON loader and a properties loader over the servlet context, in MUTABLE mode. doGet describes
 * the request as an I18nRequest and asks the cache for the matching resource. It then lets that
 * resource write itself to the response through the same I18nRequest. The cache field is only
 * assigned in init, so the container must call init before any doGet.
 */
package com.taldezo.iam.login.app.infrastructure.web;

import com.taldezo.iam.common.infrastructure.i18n.I18nCache;
import com.taldezo.iam.common.infrastructure.i18n.I18nRequest;
import com.taldezo.iam.common.infrastructure.i18n.I18nResource;
import com.taldezo.iam.common.infrastructure.i18n.ServletContextBasedJsonLoader;
import com.taldezo.iam.common.infrastructure.i18n.ServletContextBasedPropertiesLoader;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import org.apache.commons.lang3.Strings;

/**
 * Servlet that loads and sends the json or properties file that contains the i18n key-values
 */
public class I18nServlet extends HttpServlet {

    private static final String DEFAULT_I8N_ASSETS_PATH = "/assets/airlock/i18n";
    private static final String CUSTOM_I18N_ASSETS_PATH = "/assets/custom/i18n";
    private I18nCache cache;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        // The deployment path is passed as "ui", with its leading slash removed. The overload that
        // takes a resource set name is used only when the request carries a String attribute
        // "uiResourceSetName".
        I18nRequest i18nRequest = getUiResourceSetName(req)
                .map(uiResourceSet -> I18nRequest.createI18nRequest(req, resp, Strings.CS.removeStart(SpaConstants.DEPLOYMENT_PATH, "/"), DEFAULT_I8N_ASSETS_PATH, CUSTOM_I18N_ASSETS_PATH, uiResourceSet))
                .orElse(I18nRequest.createI18nRequest(req, resp, Strings.CS.removeStart(SpaConstants.DEPLOYMENT_PATH, "/"), DEFAULT_I8N_ASSETS_PATH, CUSTOM_I18N_ASSETS_PATH));
        I18nResource resource = cache.getResource(i18nRequest);
        resource.applyTo(i18nRequest);
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // One cache instance is shared by all requests that this servlet handles.
        cache = new I18nCache(
                new ServletContextBasedJsonLoader(config.getServletContext()),
                new ServletContextBasedPropertiesLoader(config.getServletContext()),
                I18nCache.CacheType.MUTABLE);
    }

    /**
     * This yields an empty result when the attribute is absent or is not a String, so a value of
     * any other type is ignored.
     */
    private static Optional<String> getUiResourceSetName(HttpServletRequest request) {
        return Optional.ofNullable(request.getAttribute("uiResourceSetName"))
                .filter(String.class::isInstance)
                .map(String.class::cast);
    }

}
