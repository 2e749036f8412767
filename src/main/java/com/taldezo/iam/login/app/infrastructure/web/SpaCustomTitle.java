/*
 * Determines the SPA page title and returns it. LoginappSpaServletUtils.getTitle reaches this
 * class through the instance stored in the servlet context. Each call first honours a one-shot
 * reload flag in the servlet context that empties the cache. It then looks up the cache under the
 * resource set name, or "default" when no set is given. On a miss, it reads 'title' from the set's
 * assets/custom/title.properties, then from the default one, and otherwise uses DEFAULT_TITLE. The
 * property files are decoded as UTF-8.
 */
package com.taldezo.iam.login.app.infrastructure.web;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Strings;

/**
 * This class is used to cache the title of the SPA.
 */
public class SpaCustomTitle {

    /**
     * Any non-null value stored under this context attribute clears the title cache on the next
     * request. The attribute is then removed.
     */
    static final String SPA_CUSTOM_TITLE_RELOAD_CONTEXT_ATTRIBUTE = "SPA_CUSTOM_TITLE_RELOAD";

    private static final ELogger LOG = ELoggerFactory.getLogger(SpaCustomTitle.class);
    /**
     * This path is relative to the servlet context and has no leading slash. It is built from "ui"
     * and "assets/custom/title.properties".
     */
    private static final String DEFAULT_PATH_TO_CUSTOM_TITLE_PROPERTIES =
            concatPath(Strings.CS.removeStart(SpaConstants.DEPLOYMENT_PATH, "/"), "assets/custom/title.properties");
    /**
     * This value is returned, and cached, when neither properties file yields a 'title' entry.
     */
    private static final String DEFAULT_TITLE = "&#65279;";

    /**
     * The cache is keyed by resource set name or by "default". It lives until a reload flag is
     * seen.
     */
    private final Map<String, String> titleIdentifierToCustomTitle = new ConcurrentHashMap<>();

    /**
     * Returns the title of the SPA.
     * <p>
     * The title is looked up in the title.properties of the UI resource set, then in the default
     * title.properties, and otherwise falls back to {@link #DEFAULT_TITLE}. Results are cached per
     * uiResourceSetName, or under "default" if no uiResourceSetName is set.
     *
     * @param request  Http servlet request
     */
    public String getTitle(HttpServletRequest request) {
        // The reload check has to run before the lookup so that a flagged reload already applies
        // to this request.
        reloadCustomTitles(request);
        Optional<String> optionalResourceSetName = getUiResourceSetName(request);
        String resourceSetName = optionalResourceSetName.orElse("default");
        // On a miss, the title files are read once and the result, even DEFAULT_TITLE, is stored
        // for later calls with the same key.
        return titleIdentifierToCustomTitle.computeIfAbsent(resourceSetName,
                k -> retrieveCustomTitle(optionalResourceSetName, request));
    }

    private void reloadCustomTitles(HttpServletRequest request) {
        ServletContext servletContext = request.getServletContext();

        Optional<Object> spaCustomTitlesReloadFlag = Optional.ofNullable(servletContext.getAttribute(SPA_CUSTOM_TITLE_RELOAD_CONTEXT_ATTRIBUTE));
        // The flag is removed as soon as it is read, so setting it causes a single clear.
        servletContext.removeAttribute(SPA_CUSTOM_TITLE_RELOAD_CONTEXT_ATTRIBUTE);

        spaCustomTitlesReloadFlag.ifPresent(f -> titleIdentifierToCustomTitle.clear());
    }

    private static Optional<String> getUiResourceSetName(HttpServletRequest request) {
        return Optional.ofNullable(request.getAttribute("uiResourceSetName"))
                .filter(String.class::isInstance)
                .map(String.class::cast);
    }

    private static String retrieveCustomTitle(Optional<String> uiResourceSetName, HttpServletRequest request) {
        // The resource set step is skipped when no set name is present, and the chain moves
        // straight to the default file.
        return uiResourceSetName.flatMap(resourceSetName -> loadCustomTitleForResourceSet(resourceSetName, request))
                .or(() -> {
                    // This logs only when a set-specific title was looked for and not found.
                    if (uiResourceSetName.isPresent()) {
                        LOG.debug(String.format("Reverting to fallback title at '%s' ",
                                DEFAULT_PATH_TO_CUSTOM_TITLE_PROPERTIES));
                    }
                    return loadCustomTitle(request, DEFAULT_PATH_TO_CUSTOM_TITLE_PROPERTIES);
                })
                .orElseGet(() -> {
                    LOG.debug(String.format("Reverting to fallback title at '%s' ",
                            DEFAULT_TITLE));
                    return DEFAULT_TITLE;
                });
    }

    private static Optional<String> loadCustomTitleForResourceSet(String uiResourceSetName, HttpServletRequest request) {
        String pathToUiResourceSetCustomTitlesProperties = IamUriBuilder.fromPath(Strings.CS.removeStart(SpaConstants.DEPLOYMENT_PATH, "/"))
                .path(uiResourceSetName)
                .path("/assets/custom/title.properties")
                .build().getPath();
        // Unlike the styles lookup, the value is returned as-is because it is title text, not a
        // path.
        return loadCustomTitle(request, pathToUiResourceSetCustomTitlesProperties);
    }

    private static Optional<String> loadCustomTitle(HttpServletRequest request, String pathToTitleProperties) {
        // A null stream means the file is missing. Try-with-resources closes the stream whether a
        // title is found or not.
        try (InputStream titlePropertiesFile = request.getServletContext().getResourceAsStream(pathToTitleProperties)) {

            if (titlePropertiesFile == null) {
                LOG.debug(String.format("title.properties at '%s' does not exist.", pathToTitleProperties));
                return Optional.empty();
            }

            // Use UTF-8 to allow non-ASCII characters to be used in the title
            Reader reader = new InputStreamReader(titlePropertiesFile, StandardCharsets.UTF_8);

            Properties titleProperties = loadProperties(reader);

            // A file without a 'title' key is treated like a missing file, so the caller falls
            // back to the next source.
            if (!titleProperties.containsKey("title")) {
                LOG.debug(String.format("title.properties at '%s' is missing 'title' property.", pathToTitleProperties));
                return Optional.empty();
            }
            return Optional.of(titleProperties.getProperty("title"));
        } catch (IOException e) {
            LOG.debug(String.format("title.properties at '%s' does not exist.", pathToTitleProperties));
            return Optional.empty();
        }
    }

    private static Properties loadProperties(Reader resource) {
        Properties properties = new Properties();
        try {
            // Loading through a Reader keeps the UTF-8 decoding set up by the caller. If loading
            // fails, a partially filled or empty Properties is returned.
            properties.load(resource);
        } catch (IOException e) {
            LOG.debug("Something went wrong closing the stream.");
        }
        return properties;
    }

    /**
     * This joins two path parts with IamUriBuilder and returns the path component.
     */
    private static String concatPath(String uiResourceSetName, String path) {
        return IamUriBuilder.fromPath(uiResourceSetName).path(path).build().getPath();
    }
}
