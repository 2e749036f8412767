/*
 * Serves translation JSON for GET requests. The request and response are wrapped in an
 * I18nRequest, the matching resource is looked up in a cache, and the resource is then applied
 * through that same request object to produce the response.
 */
package com.taldezo.iam.admin.app.infrastructure.servlet;

import com.taldezo.iam.common.infrastructure.i18n.ClasspathI18nJsonLoader;
import com.taldezo.iam.common.infrastructure.i18n.I18nCache;
import com.taldezo.iam.common.infrastructure.i18n.I18nRequest;
import com.taldezo.iam.common.infrastructure.i18n.I18nResource;
import com.taldezo.iam.common.infrastructure.i18n.ResourceBundlerBasedJsonLoader;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet to return localized translations in JSON format.
 */
public class I18nServlet extends HttpServlet {

    /**
     * One cache per servlet instance, fed by a classpath loader rooted at the admin UI i18n folder
     * and a resource-bundle-based loader, with the MUTABLE cache type.
     */
    private final I18nCache cache = new I18nCache(new ClasspathI18nJsonLoader("/com/taldezo/iam/admin/ui/i18n"),
            new ResourceBundlerBasedJsonLoader(), I18nCache.CacheType.MUTABLE);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        I18nRequest i18nRequest = I18nRequest.createI18nRequest(req, resp);
        I18nResource resource = cache.getResource(i18nRequest);
        resource.applyTo(i18nRequest);
    }
}
