package com.taldezo.iam.core.misc.resources;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader for reading resource files from a directory (e.g. as ResourceBundles).
 * <p>
 * The class only supports resource file loading.
 */
// SUPPRESS CHECKSTYLE AbstractClassNameCheck
public final class DirectoryClassLoader extends URLClassLoader {

    /**
     * Creates a new instance for the given directory.
     * <p>
     * The directory isn't copied or locked. Later modifications of the directory affect this loader instance.
     *
     * @param resourceDir the directory to load resources from
     * @throws MalformedURLException if the supplied directory cannot be converted to a {@code file:} URL
     */
    public DirectoryClassLoader(File resourceDir) throws MalformedURLException {
        // For an existing directory, File.toURI adds a trailing slash. URLClassLoader treats such
        // a URL as a directory root rather than a JAR file. The parent loader is the system class
        // loader.
        super(new URL[]{resourceDir.toURI().toURL()});
    }

    /**
     * Allows finding a resource file.
     *
     * @param name the resource name
     * @return the URL to the resource; null if not found
     */
    @Override
    public URL getResource(String name) {
        // Calls findResource directly and skips parent delegation. Only files in this directory
        // are found, never a class-path resource with the same name.
        return findResource(name);
    }

    /**
     * Class loading is not supported.
     *
     * @param name    the binary name of the class
     * @param resolve if {@code true} then resolve the class
     * @return not applicable
     * @throws ClassNotFoundException always, class loading isn't supported
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Overriding loadClass, not only findClass, also blocks delegation to the parent. No
        // class, bundle class or otherwise, is ever obtained through this loader.
        throw new ClassNotFoundException("Class loading not supported");
    }

    /**
     * Class loading is not supported.
     *
     * @param name the binary name of the class
     * @return not applicable
     * @throws ClassNotFoundException always, class loading isn't supported
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        throw new ClassNotFoundException("Class loading not supported");
    }

}
