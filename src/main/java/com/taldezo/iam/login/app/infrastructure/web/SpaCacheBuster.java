package com.taldezo.iam.login.app.infrastructure.web;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Strings;

/**
 * This class is used to cache the link to the SPA JS bundle file.
 */
public class SpaCacheBuster {

    static final String SPA_CACHE_BUSTER_RELOAD = "SPA_CACHE_BUSTER_RELOAD";
    private static final ELogger LOG = ELoggerFactory.getLogger(SpaCacheBuster.class);
    private static final Pattern JS_FILE = Pattern.compile("\\.js$");
    /**
     * Matched against the whole path, so only this exact file counts as the default JS file.
     */
    private static final Pattern DEFAULT_JS_FILE = Pattern.compile("assets/airlock/js/iam.js");

    /**
     * Maps a file identifier to its hashed location, or to an unhashed fallback path when no file
     * was found. Entries stay until the reload flag is seen.
     */
    private final Map<String, String> fileIdentifierToHashedFileLocation = new ConcurrentHashMap<>();

    /**
     * Stores the path to the given file, with the hash of its content inserted, in the request attribute "cacheBust".
     * <p>
     * Results are cached per file identifier to avoid recalculating the hash of the JS files. The file identifier is
     * the path to the file, prefixed with the uiResourceSetName if one is set and the file is not the default JS file.
     * If the file does not exist in the UI resource set, the hashed location of the default file is used.
     *
     * @param pathToFile path to the file within the UI deployment
     * @param request    Http servlet request
     */
    public void addCacheBusterHash(String pathToFile, HttpServletRequest request) {
        String pathToFileWithCacheBust = getPathToFileWithCacheBust(pathToFile, request);
        request.setAttribute("cacheBust", pathToFileWithCacheBust);
    }

    private String getPathToFileWithCacheBust(String pathToFile, HttpServletRequest request) {
        // Checked on every call before the lookup, so a pending reload already applies to this
        // request.
        reloadCacheBuster(request);
        String fileIdentifier = pathToFile;
        Optional<String> uiResourceSetName = getUiResourceSetName(request);
        // The default JS file is never looked up per resource set, so all sets share its cache
        // entry.
        if (uiResourceSetName.isPresent() && !isPathToDefaultJsFile(pathToFile)) {
            fileIdentifier = IamUriBuilder.fromPath(uiResourceSetName.get()).path(pathToFile).build().getPath();
        }

        // Fallback results are cached too, so a file added later is only picked up after a reload.
        return fileIdentifierToHashedFileLocation.computeIfAbsent(fileIdentifier,
                id -> retrieveHashedFileLocation(pathToFile, uiResourceSetName, request, id));
    }

    private void reloadCacheBuster(HttpServletRequest request) {
        ServletContext servletContext = request.getServletContext();
        Optional<Object> spaCacheBusterReloadFlag = Optional.ofNullable(servletContext.getAttribute(SPA_CACHE_BUSTER_RELOAD));

        // The flag is removed as soon as it is read, so a single request clears the cache. Any
        // non-null value counts.
        servletContext.removeAttribute(SPA_CACHE_BUSTER_RELOAD);

        // The cache is only cleared when the reload flag is set
        spaCacheBusterReloadFlag.ifPresent(f -> fileIdentifierToHashedFileLocation.clear());
    }

    private static Optional<String> getUiResourceSetName(HttpServletRequest request) {
        return Optional.ofNullable(request.getAttribute("uiResourceSetName"))
                .filter(String.class::isInstance)
                .map(String.class::cast);
    }

    private static boolean isPathToDefaultJsFile(String pathToFile) {
        return DEFAULT_JS_FILE.matcher(pathToFile).matches();
    }

    private String retrieveHashedFileLocation(String pathToFile,
                                              Optional<String> uiResourceSetName,
                                              HttpServletRequest request,
                                              String fileIdentifier) {
        String internalPathToFile = IamUriBuilder.fromPath(Strings.CS.removeStart(SpaConstants.DEPLOYMENT_PATH, "/")).path(pathToFile).build().getPath();
        // The resource-set file falls back to the hashed default location. The default file falls
        // back to its own unhashed path.
        if (uiResourceSetName.isEmpty() || isPathToDefaultJsFile(pathToFile)) {
            return computeHashedFileLocation(request, internalPathToFile, pathToFile, pathToFile);
        }
        String fallbackHashedFileLocation = computeHashedFileLocation(request, internalPathToFile, pathToFile, pathToFile);
        String internalPathToUiResourceSetFile = IamUriBuilder.fromPath(Strings.CS.removeStart(SpaConstants.DEPLOYMENT_PATH, "/")).path(fileIdentifier).build().getPath();

        return computeHashedFileLocation(request, internalPathToUiResourceSetFile, pathToFile, fallbackHashedFileLocation);
    }

    @SuppressFBWarnings({"RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE", "NP_LOAD_OF_KNOWN_NULL_VALUE"})
    private static String computeHashedFileLocation(HttpServletRequest request, String internalPathToFile, String pathToFile,
                                                    String fallbackHashedFileLocation) {
        try (InputStream jsFile = request.getServletContext().getResourceAsStream(internalPathToFile)) {
            // A null stream means the resource does not exist in the deployment.
            if (jsFile == null) {
                LOG.debug(String.format("Reverting to fallback JavaScript file at '%s' " +
                                "since the file at '%s' does not exist.",
                        fallbackHashedFileLocation,
                        internalPathToFile));
                return fallbackHashedFileLocation;
            }

            // Reads the whole file into memory and puts the 64-bit FarmHash fingerprint of its
            // bytes into the name.
            HashCode fileHash = ByteSource.wrap(ByteStreams.toByteArray(jsFile)).hash(Hashing.farmHashFingerprint64());
            return insertHash(pathToFile, fileHash);
        } catch (IOException e) {
            LOG.debug(String.format("Reverting to fallback JavaScript file at '%s'. " +
                            "Unable to compute hash of file at '%s' since the path does not exist.",
                    fallbackHashedFileLocation,
                    internalPathToFile));
            return fallbackHashedFileLocation;
        }
    }

    /**
     * Replaces only a trailing ".js". For example, "assets/airlock/js/iam.js" becomes
     * "assets/airlock/js/iam.<hash>.js". A path without it is returned unchanged.
     */
    private static String insertHash(String fileIdentifier, HashCode hash) {
        return JS_FILE.matcher(fileIdentifier).replaceFirst("." + hash.toString() + ".js");
    }
}
