/*
 * Static helpers that the deployers combine to configure a Tomcat Context: shared default flags
 * and session manager, an optional context.xml, servlet filters, Log4j parameters, jar scanning,
 * extra classpath entries and extra static resource locations. The resource helpers share one
 * WebResourceRoot per context, which is created and attached when the context has none. Each
 * location is added as a pre-resource, so it is looked up before the webapp's own document base.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import jakarta.servlet.Filter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.FileResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.http.CookieProcessor;
import org.apache.tomcat.util.scan.StandardJarScanner;

final class ContextConfigurator {

    /**
     * Casts to StandardContext, so any other Context implementation causes a ClassCastException. A
     * failing servlet start fails the whole context, reloading and anti-locking are turned off,
     * and every call installs a fresh session manager.
     */
    static void setDefaultValues(Context context, CookieProcessor cookieProcessor) {
        StandardContext standardContext = (StandardContext) context;
        standardContext.setFailCtxIfServletStartFails(true);
        standardContext.setReloadable(false);
        standardContext.setAntiResourceLocking(false);
        standardContext.setCookieProcessor(cookieProcessor);
        standardContext.setManager(createStandardManager());
    }

    private static StandardManager createStandardManager() {
        StandardManager standardManager = new StandardManager();
        // A null pathname makes the manager keep sessions in memory only, without saving them to a
        // file on stop.
        standardManager.setPathname(null);
        return standardManager;
    }

    /**
     * Only the first layout directory that contains META-INF/context.xml is used: with directories
     * [a, b] that both have one, a's file wins, and if none has one nothing is set.
     */
    static void setContextFile(Context context, List<Path> layoutDirs) {
        layoutDirs.stream()
            .map(directory -> directory.resolve("META-INF/context.xml"))
            .filter(contextFile -> Files.exists(contextFile))
            .findFirst()
            .ifPresent(contextFile -> setConfigFile(context, contextFile));
    }

    private static void setConfigFile(Context context, Path contextFile) {
        try {
            context.setConfigFile(contextFile.toUri().toURL());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The filter's class name serves as both the definition name and the mapping name, which is
     * what links the mapping to the definition.
     */
    static void addFilter(
        Context context,
        Class<? extends Filter> filter,
        String urlPattern
    ) {
        FilterDef def = new FilterDef();
        def.setFilterClass(filter.getName());
        def.setFilterName(filter.getName());
        context.addFilterDef(def);

        FilterMap map = new FilterMap();
        map.setFilterName(filter.getName());
        map.addURLPattern(urlPattern);
        context.addFilterMap(map);
    }

    /**
     * Joins the URIs in reverse order, so configs [base, extra] become "extra,base". An empty list
     * adds no parameter at all.
     */
    static void setLog4jConfiguration(Context context, List<URI> log4jConfigs) {
        if (log4jConfigs.isEmpty()) return;
        var value = Lists.reverse(log4jConfigs)
            .stream()
            .map(URI::toString)
            .collect(Collectors.joining(","));
        context.addApplicationParameter(parameter("log4jConfiguration", value));
    }

    /**
     * Picks the first URI containing base.xml as logging.config, falling back to the first entry,
     * and passes the rest comma-joined as overrides. For example, [main.xml, base.xml] gives
     * logging.config=base.xml and override=main.xml, while a single entry adds no override
     * parameter.
     */
    static void setSpringLog4jConfiguration(Context context, List<URI> log4jConfigs) {
        if (log4jConfigs.isEmpty()) return;
        var fileNames = log4jConfigs.stream().map(URI::toString).toList();
        var baseXml = fileNames.stream()
            .filter(name -> name.contains("base.xml"))
            .findFirst()
            .orElseGet(fileNames::getFirst);
        context.addApplicationParameter(parameter("logging.config", baseXml));
        // Every entry equal to the chosen base is dropped, including duplicates of it.
        var additionalXmls = fileNames.stream()
            .filter(name -> !name.equals(baseXml))
            .collect(Collectors.joining(","));
        if (!additionalXmls.isEmpty()) {
            context.addApplicationParameter(parameter("logging.log4j2.config.override", additionalXmls));
        }
    }

    /**
     * With override false, a context-param of the same name in the web application's descriptor
     * cannot replace this value.
     */
    public static ApplicationParameter parameter(String name, String value) {
        ApplicationParameter parameter = new ApplicationParameter();
        parameter.setName(name);
        parameter.setValue(value);
        parameter.setOverride(false);
        return parameter;
    }

    /**
     * Manifest Class-Path entries and the JVM class path are left out of the jar scan.
     */
    static void setJarScanner(Context context) {
        StandardJarScanner scanner = new StandardJarScanner();
        scanner.setScanManifest(false);
        scanner.setScanClassPath(false);
        context.setJarScanner(scanner);
    }

    static void addToWebappClasspath(Context context, List<Path> classpath) {
        // Unlike getOrCreateWebResourceRoot, a new root is attached only by the setResources call
        // after the loop, and that call runs even when the list is empty.
        WebResourceRoot resourcesRoot = Optional.ofNullable(context.getResources())
            .orElseGet(() -> new StandardRoot(context));
        // Directories are mounted under /WEB-INF/classes/ and files under /WEB-INF/lib/, so the
        // webapp class loader sees them. Entries that do not exist are skipped.
        for (var entry : classpath) {
            webResourceSet(resourcesRoot, entry).ifPresent(resourcesRoot::addPreResources);
        }
        context.setResources(resourcesRoot);
    }

    private static Optional<WebResourceSet> webResourceSet(WebResourceRoot root, Path entry) {
        // Returning empty lets optional classpath entries be listed without having to exist.
        if (Files.notExists(entry)) {
            return Optional.empty(); // Fault tolerant, no exception.
        }
        try {
            // Resolve to the absolute, real path:
            entry = entry.toRealPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (Files.isDirectory(entry)) {
            return Optional.of(new DirResourceSet(root, "/WEB-INF/classes/", entry.toString(), "/"));
        } else {
            // A path without a file name, such as a filesystem root, fails here with a message
            // instead of producing a null name.
            var fileName = Preconditions.checkNotNull(
                entry.getFileName(),
                "Resource entry has no file name: "+ entry
            );
            // For example, a file /opt/x/lib.jar is exposed as /WEB-INF/lib/lib.jar.
            return Optional.of(new FileResourceSet(root, "/WEB-INF/lib/" + fileName, entry.toString(), "/"));
        }
    }

    /**
     * Add the given layout directories to the context such that they can serve resources
     * (for instance, for http://host/context/path/to/layout/resources/…).
     */
    static void addLayoutDirectories(Context context, List<Path> layoutDirs) {
        // Every directory is mounted at the root, so for a path present in several directories the
        // earliest list entry supplies it.
        for (Path path : layoutDirs) {
            addDirectoryPreResource(context, path, "/");
        }
    }

    /**
     * Add the given directory or ZIP archive to the context such that it can serve
     * the contents at the URL specified by {@code pathInsideServer}.
     * First location to provide resource wins.
     * @param path a directory or a ZIP file, for example <code>/some/path/dir</code> or <code>/some/path/resources.zip</code>
     * @param pathInsideServer a URL path inside the application server, for example <code>/ui</code>
     *                         can be used to access the context path's <code>ui</code>
     *                         sub path, for example
     *                         <code>http://<i>host:port</i>/<i>context</i>/ui/path/to/file</code>
     */
    static void addSpaCustomizationResource(Context context, Path path, String pathInsideServer) {
        // Anything that is not a directory, including a missing path, is treated as a ZIP archive.
        if (Files.isDirectory(path)) {
            addDirectoryPreResource(context, path, pathInsideServer);
        } else {
            addSpaCustomizationZipResource(context, path, pathInsideServer);
        }
    }

    /**
     * Add all generic resource sets from built in location and ZIP file below the given
     * directory such that they can serve the contents at the given URL path.
     * @param directory a directory which may contain ZIP files with names given in
     *                  {@link SpaResourceSets}, for example
     *                  <code>/some/path/resource-sets</code>
     * @param pathInsideServer a URL path inside the application server, for example
     *                         <code>/ui</code> can be used to access the context
     *                         path's <code>ui</code> sub path, for example
     *                         <code>http://<i>host:port</i>/<i>context</i>/ui/path/to/file</code>
     */
    static void addSpaResourceSets(Context context, Path directory, String pathInsideServer) {
        // The directory is passed as a string, and SpaResourceSets decides which archives below it
        // are read.
        var resourceRoot = getOrCreateWebResourceRoot(context);
        resourceRoot.addPreResources(new SpaResourceSets(resourceRoot, pathInsideServer, directory.toString(), "/"));
    }

    private static void addDirectoryPreResource(Context context, Path directory, String pathInsideServer) {
        var resourceRoot = getOrCreateWebResourceRoot(context);
        resourceRoot.addPreResources(
            new DirResourceSet(resourceRoot, pathInsideServer, directory.toString(), "/")
        );
    }

    private static void addSpaCustomizationZipResource(Context context, Path zip, String pathInsideServer) {
        var resourceRoot = getOrCreateWebResourceRoot(context);
        var resources = new SpaCustomizationZipResourceSet(resourceRoot, pathInsideServer, zip);
        resourceRoot.addPreResources(resources);
    }

    /**
     * Creates and attaches a StandardRoot on first use, so later calls on the same context add to
     * the same root.
     */
    private static WebResourceRoot getOrCreateWebResourceRoot(Context context) {
        return Optional.ofNullable(context.getResources()).orElseGet(() -> {
            var standardRoot = new StandardRoot(context);
            context.setResources(standardRoot);
            return standardRoot;
        });
    }

    private ContextConfigurator() {
        // The constructor throws, so this static holder is never instantiated, not even by
        // reflection.
        throw new AssertionError();
    }
}
