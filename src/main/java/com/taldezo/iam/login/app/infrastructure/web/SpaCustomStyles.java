/*
 * Chooses the custom CSS file that the SPA page links to and publishes its location as the request
 * attribute "customStyles". Each call first checks a one-shot reload flag in the servlet context
 * that empties the cache. It then looks up the cache under the resource set name, or the file hash
 * when no set is given. On a miss, it tries the resource set's styles.properties first, then the
 * default styles.properties, and finally "styles-<hash>.css". The ConcurrentHashMap cache is
 * shared by all requests that use the same instance.
 */
package com.taldezo.iam.login.app.infrastructure.web;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Strings;

/**
 * This class is used to cache the link to the SPA custom style CSS file.
 */
public class SpaCustomStyles {

    /**
     * Any non-null value stored under this context attribute clears the cache once. The attribute
     * is removed on the next request.
     */
    static final String SPA_CUSTOM_STYLES_RELOAD_CONTEXT_ATTRIBUTE = "SPA_CUSTOM_STYLES_RELOAD";

    private static final ELogger LOG = ELoggerFactory.getLogger(SpaCustomStyles.class);
    /**
     * This path is relative to the servlet context and has no leading slash. It is built from "ui"
     * and "styles.properties".
     */
    private static final String DEFAULT_PATH_TO_CUSTOM_STYLES_PROPERTIES =
            concatPath(Strings.CS.removeStart(SpaConstants.DEPLOYMENT_PATH, "/"), "styles.properties");

    /**
     * Entries stay cached until a reload flag is seen, so edits to styles.properties take effect
     * only after the flag is set.
     */
    private final Map<String, String> styleIdentifierToCustomStyleLocation = new ConcurrentHashMap<>();


    /**
     * Stores the location of the custom style CSS file in the request attribute "customStyles".
     * <p>
     * The location is looked up in the styles.properties of the UI resource set, then in the default
     * styles.properties, and otherwise falls back to "styles-{fileHash}.css". Results are cached per styleIdentifier.
     * <p>
     * styleIdentifier is either:
     *   1. the uiResourceSetName
     *   2. the fileHash iff uiResourceSetName is not set
     *
     * @param fileHash hash used in the name of the fallback style file
     * @param request  Http servlet request
     */
    public void replaceStyles(String fileHash, HttpServletRequest request) {
        String customStyleLocation = getCustomStyleLocation(request, fileHash);
        request.setAttribute("customStyles", customStyleLocation);
    }

    private String getCustomStyleLocation(HttpServletRequest request, String fileHash) {
        // The reload check has to come before the lookup so that the request which sees the flag
        // already gets freshly resolved values.
        reloadCustomStyles(request);
        Optional<String> uiResourceSetName = getUiResourceSetName(request);
        // For example, a resource set named "brand" is cached under the key "brand". With no set
        // and a fileHash of "abc", the key is "abc".
        String styleIdentifier = uiResourceSetName.orElse(fileHash);

        // computeIfAbsent runs the file lookup only on a cache miss and stores its result for
        // later calls with the same key.
        return styleIdentifierToCustomStyleLocation.computeIfAbsent(styleIdentifier,
                k -> retrieveCustomStyleLocation(fileHash, uiResourceSetName, request));
    }

    private void reloadCustomStyles(HttpServletRequest request) {
        ServletContext servletContext = request.getServletContext();
        // The flag is read and then removed, so each time it is set it triggers at most one clear.
        Optional<Object> spaCustomStylesReloadFlag = Optional.ofNullable(servletContext.getAttribute(SPA_CUSTOM_STYLES_RELOAD_CONTEXT_ATTRIBUTE));
        servletContext.removeAttribute(SPA_CUSTOM_STYLES_RELOAD_CONTEXT_ATTRIBUTE);
        spaCustomStylesReloadFlag.ifPresent(f -> styleIdentifierToCustomStyleLocation.clear());
    }

    private static Optional<String> getUiResourceSetName(HttpServletRequest request) {
        return Optional.ofNullable(request.getAttribute("uiResourceSetName"))
                .filter(String.class::isInstance)
                .map(String.class::cast);
    }

    private static String retrieveCustomStyleLocation(String fileHash, Optional<String> uiResourceSetName,
                                                      HttpServletRequest request) {
        // This is a three-step fallback: a non-empty result from one step skips the steps after
        // it.
        return uiResourceSetName.flatMap(resourceSetName -> loadCustomStyleLocationForResourceSet(resourceSetName, request))
                .or(() -> {
                    // A fallback is logged only when a resource set was actually tried and yielded
                    // nothing.
                    if (uiResourceSetName.isPresent()) {
                        LOG.debug(String.format("Reverting to fallback style at '%s' ",
                                DEFAULT_PATH_TO_CUSTOM_STYLES_PROPERTIES));
                    }
                    return loadCustomStyleLocation(request, DEFAULT_PATH_TO_CUSTOM_STYLES_PROPERTIES);
                })
                .orElseGet(() -> {
                    // For example, a fileHash of "abc" gives "styles-abc.css".
                    String defaultStyleLocation = "styles-" + fileHash + ".css";
                    LOG.debug(String.format("Reverting to fallback style at '%s' ", defaultStyleLocation));
                    return defaultStyleLocation;
                });
    }

    private static Optional<String> loadCustomStyleLocationForResourceSet(String resourceSetName,
                                                                          HttpServletRequest request) {
        // The path is built from "ui", the set name and "styles.properties".
        String pathToUiResourceSetCustomStylesProperties = IamUriBuilder.fromPath(Strings.CS.removeStart(SpaConstants.DEPLOYMENT_PATH, "/"))
                .path(resourceSetName)
                .path("styles.properties")
                .build().getPath();
        // The 'styles' value is joined under the set name, so a value of "custom.css" in set
        // "brand" points inside the "brand" folder.
        return loadCustomStyleLocation(request, pathToUiResourceSetCustomStylesProperties)
                .map(path -> concatPath(resourceSetName, path));
    }

    private static Optional<String> loadCustomStyleLocation(HttpServletRequest request, String pathToStylesProperties) {
        // getResourceAsStream returns null for a missing resource. The try-with-resources block
        // closes the stream on every path.
        try (InputStream stylePropertiesFile = request.getServletContext().getResourceAsStream(pathToStylesProperties)) {

            if (stylePropertiesFile == null) {
                LOG.debug(String.format("styles.properties at '%s' does not exist.", pathToStylesProperties));
                return Optional.empty();
            }

            Properties styleProperties = loadProperties(stylePropertiesFile);

            // A file without a 'styles' key is treated the same as a missing file, which lets the
            // next fallback step run.
            if (!styleProperties.containsKey("styles")) {
                LOG.debug(String.format("styles.properties at '%s' is missing 'styles' property.", pathToStylesProperties));
                return Optional.empty();
            }
            return Optional.of(styleProperties.getProperty("styles"));
        } catch (IOException e) {
            LOG.debug(String.format("styles.properties at '%s' does not exist.", pathToStylesProperties));
            return Optional.empty();
        }
    }

    private static Properties loadProperties(InputStream resource) {
        Properties properties = new Properties();
        try {
            // Properties.load(InputStream) reads the bytes as ISO-8859-1. If loading fails,
            // whatever was loaded so far is returned, which may be nothing.
            properties.load(resource);
        } catch (IOException e) {
            LOG.debug("Something went wrong closing the stream.");
        }
        return properties;
    }

    /**
     * This joins two path parts with IamUriBuilder and returns only the path component of the
     * result.
     */
    private static String concatPath(String uiResourceSetName, String path) {
        return IamUriBuilder.fromPath(uiResourceSetName).path(path).build().getPath();
    }
}
