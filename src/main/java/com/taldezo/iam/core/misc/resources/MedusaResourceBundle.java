package com.taldezo.iam.core.misc.resources;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A customized ResourceBundle implementation for supporting locale-specific translations read from e.g. the file
 * system.
 * <p>
 * This bundle provides (if found) three sources for string resources:
 * <ol>
 * <li>An instance specific resource bundle location on the file system. This
 * contains all customized translations (overwriting the product translations) for the affected instance.</li>
 * <li>A common resource bundle location on the file system. This
 * contains all product translations shared between different instances (e.g. common plugins).</li>
 * <li>A last fallback the strings that are found on the class path.</li>
 * </ol>
 *
 * This class looks for strings in these sources in the given order.
 */
// SUPPRESS CHECKSTYLE StringLiteralsConcatenation
public class MedusaResourceBundle extends ResourceBundle {

    /**
     * In milliseconds: 30000 ms is 30 seconds.
     */
    private static final int DEFAULT_RECHECK_INTERVAL = 30000;

    /**
     * Shared by all bundles, so only the first bundle built after the interval runs the file
     * check. Because it starts at class load, no check happens during the first interval.
     */
    private static long lastFileExistenceCheck = System.currentTimeMillis();

    /**
     * Weak values let an unused loader be collected, together with the bundles ResourceBundle
     * cached for it. File keys compare by path, so differently spelled paths to the same directory
     * are separate entries.
     */
    private static final ConcurrentMap<File, WeakReference<ClassLoader>> CLASSLOADER_CACHE_BY_DIR =
            new ConcurrentHashMap<File, WeakReference<ClassLoader>>();

    private static final ELogger LOG = ELoggerFactory.getLogger(MedusaResourceBundle.class);

    /**
     * The order sets precedence: instance, then common, then class path. handleGetObject returns
     * the first hit.
     */
    private final List<ResourceBundle> bundles = Lists.newArrayListWithExpectedSize(3);

    private final Locale locale;

    private final String baseName;

    private final Control control;

    /**
     * Gets the resource defaultBundle for the given name and locale from the specified instance or common filesystem based bundles.
     *
     * @param baseName     the name of the defaultBundle
     * @param locale       the locale for which the defaultBundle is wanted
     * @param resourceBase the plugin resource base folder to load custom strings from
     * @param softwareId   the software id of the service
     * @return the ResourceBundle
     * @throws MissingResourceException if no defaultBundle can be found
     */
    public static MedusaResourceBundle getBundle(String baseName, Locale locale, String resourceBase, String softwareId)
            throws MissingResourceException {
        // Example: resourceBase "/x/inst" and softwareId "svc" give "/x/inst/../common/svc-texts"
        // and "/x/inst/svc-texts".
        return new MedusaResourceBundle(baseName, locale, resourceBase + "/../common/" + softwareId + "-texts", resourceBase + "/" + softwareId + "-texts");
    }

    /**
     * Gets the resource defaultBundle for the given name and locale from the specified instance or common filesystem based bundles.
     * <p>
     * It does not supplement the strings with those from the class path.
     *
     * @param baseName     the name of the defaultBundle
     * @param locale       the locale for which the defaultBundle is wanted
     * @param resourceBase the plugin resource base folder to load custom strings from
     * @param softwareId   the software id of the service
     * @return the ResourceBundle
     */
    public static MedusaResourceBundle getCustomBundle(String baseName, Locale locale, String resourceBase,
            String softwareId) {
        // There is no class-path fallback. If neither directory yields a bundle, the result has no
        // keys instead of throwing.
        return new MedusaResourceBundle(baseName, locale, resourceBase + "/../common/" + softwareId + "-texts",
                resourceBase + "/" + softwareId + "-texts", new MedusaResourceControl(DEFAULT_RECHECK_INTERVAL), false);
    }

    @VisibleForTesting
    MedusaResourceBundle(String baseName, Locale locale, String commonBundleDirPath, String customBundleDirPath)
            throws MissingResourceException {
        this(baseName, locale, commonBundleDirPath, customBundleDirPath, new MedusaResourceControl(DEFAULT_RECHECK_INTERVAL));
    }

    /**
     * Supplements the instance based strings with those from the class path.
     */
    @VisibleForTesting
    MedusaResourceBundle(String baseName, Locale locale, String commonBundleDirPath, String customBundleDirPath, MedusaResourceControl control)
            throws MissingResourceException {
        this(baseName, locale, commonBundleDirPath, customBundleDirPath, control, true);
    }

    @VisibleForTesting
    MedusaResourceBundle(String baseName, Locale locale, String commonBundleDirPath, String customBundleDirPath, MedusaResourceControl control, boolean supplementWithBundleFromClassPath)
            throws MissingResourceException {
        this.locale = locale;
        this.baseName = baseName;
        this.control = control;

        // Decided once per construction, so both directories share the same check decision.
        boolean performFileExistCheck = mustVerifyExistence(control.getTimeToLive(baseName, locale));

        // Instance strings are added before common ones so that customized translations override
        // product translations.
        addInstanceStrings(customBundleDirPath, performFileExistCheck);
        addCommonStrings(commonBundleDirPath, performFileExistCheck);

        if (supplementWithBundleFromClassPath) {
            try {
                // Uses the default class loader and the default control, not this.control. The
                // class-path bundle follows standard caching and locale fallback.
                bundles.add(ResourceBundle.getBundle(baseName, locale));
            } catch (MissingResourceException mre) {
                // A missing class-path bundle is fatal only when neither directory supplied a
                // bundle.
                if (bundles.isEmpty()) {
                    // not found in both the class loader and the instance bundle: escalate the error
                    throw mre;
                }
                // else: assume that it is optional
            }
        }
    }

    private void addInstanceStrings(String customBundleDirPath, boolean performFileExistCheck) {
        Optional<ResourceBundle> bundle = getBundleForDirectory(new File(customBundleDirPath), performFileExistCheck);
        bundle.ifPresent(bundles::add);
    }

    private void addCommonStrings(String commonBundleDirPath, boolean performFileExistCheck) {
        Optional<ResourceBundle> bundle = getBundleForDirectory(new File(commonBundleDirPath), performFileExistCheck);
        bundle.ifPresent(bundles::add);
    }

    /**
     * Returns true at most once per interval across all instances. Example: with a last check at t
     * and an interval of 30000, a call at t+30001 returns true and resets; a call at exactly
     * t+30000 returns false.
     */
    private static boolean mustVerifyExistence(long recheckInterval) {
        long currentTime = System.currentTimeMillis();
        if (lastFileExistenceCheck + recheckInterval < currentTime) {
            lastFileExistenceCheck = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private Optional<ResourceBundle> getBundleForDirectory(File bundleDir, boolean performFileExistCheck) {

        // Dropping the cached loader for a missing directory means a directory created later
        // starts with a fresh loader.
        if (!bundleDir.isDirectory()) {
            CLASSLOADER_CACHE_BY_DIR.remove(bundleDir);
            return Optional.empty();
        }

        ClassLoader classLoader = getClassLoaderForDir(bundleDir);

        boolean localeMatchFound = false;
        Optional<ResourceBundle> bundle = Optional.empty();
        try {
            // Load string or use existing string (but don't load from other locales!)
            bundle = Optional.of(ResourceBundle.getBundle(baseName, locale, classLoader, control));
            localeMatchFound = true;
        } catch (MissingResourceException mre) {
            // Locale match is not found
            // But still we could proceed, if there are no files yet hence we don't want to log an error message
        }

        // Between checks the possibly cached result is returned, so files added or removed are
        // noticed only after the interval.
        if (!performFileExistCheck) {
            return bundle;
        }

        // Check for string files only if the recheck interval has passed, this function is quite expensive
        boolean localeFileFound = anyMatchingResourceFileExists(bundleDir);
        // Nothing changed when load success and file presence agree. Only a change in presence is
        // detected here; edits to a file that stays present are not.
        if (localeMatchFound == localeFileFound) {
            return bundle;
        }

        // We have changes in the staged texts! Reload them
        clearCache(classLoader);
        // Clearing the bundle cache and dropping the loader forces a fresh loader below. getBundle
        // then rereads the files instead of returning a cached bundle or a cached miss.
        CLASSLOADER_CACHE_BY_DIR.remove(bundleDir);

        if (localeFileFound) {
            try {
                LOG.info("Found new string resources file for locale " + locale.getLanguage() + " in " + bundleDir.getPath());
                // The entry was just removed, so this creates and caches a new loader.
                return Optional.of(ResourceBundle.getBundle(baseName, locale, getClassLoaderForDir(bundleDir),
                        control));
            } catch (MissingResourceException mre) {
                LOG.warn(LogTypes.RESOURCE_NOT_FOUND,
                        "String resources file for locale " + locale.getLanguage() + " in " + bundleDir.getPath() + " could not be loaded", mre);
            }
        } else {
            LOG.info("String resources file vanished for locale " + locale.getLanguage() + " in " + bundleDir.getPath());
        }

        // Reached after a file vanished or a reload failed. This source is then skipped for this
        // bundle.
        return Optional.empty();
    }

    /**
     * Checks whether a properties file for any candidate locale exists in the given directory.
     */
    private boolean anyMatchingResourceFileExists(File resourceDir) {
        // If the control keeps the standard candidate list, base name "strings" with locale de_CH
        // checks strings_de_CH.properties, strings_de.properties and strings.properties.
        List<Locale> candidates = control.getCandidateLocales(baseName, locale);
        for (Locale candidate : candidates) {
            File lookupFile = new File(resourceDir, control.toBundleName(baseName, candidate) + ".properties");
            if (lookupFile.exists()) {
                return true;
            }
        }
        return false;
    }

    @VisibleForTesting
    @SuppressFBWarnings({"PMD", "DM_GC"})
    static void clearClassLoaderCache() {
        // Each directory loader is cleared explicitly, because ResourceBundle.clearCache() without
        // an argument clears only entries of the caller's loader.
        for (WeakReference<ClassLoader> classLoaderRef : CLASSLOADER_CACHE_BY_DIR.values()) {
            ClassLoader classLoader = classLoaderRef.get();
            if (classLoader != null) {
                ResourceBundle.clearCache(classLoader);
            }
        }
        ResourceBundle.clearCache();
        CLASSLOADER_CACHE_BY_DIR.clear();
        // Only a hint to collect the weakly held loaders; collection is not guaranteed.
        System.gc();
    }

    private ClassLoader getClassLoaderForDir(File resourceDir) {
        // Caching the directory class loader allows using its cached resource bundles. The entries are removed when a new
        // string appears in these particular resource bundles that could have been staged in the mean time.

        WeakReference<ClassLoader> classLoaderRef = CLASSLOADER_CACHE_BY_DIR.get(resourceDir);
        // The reference may have been cleared by garbage collection. In that case a new loader is
        // created below.
        if (classLoaderRef != null) {
            ClassLoader classLoader = classLoaderRef.get();
            if (classLoader != null) {
                return classLoader;
            }
        }
        try {
            ClassLoader dirClassLoader = new DirectoryClassLoader(resourceDir);
            CLASSLOADER_CACHE_BY_DIR.put(resourceDir, new WeakReference<>(dirClassLoader));
            return dirClassLoader;
        } catch (MalformedURLException e) {
            CLASSLOADER_CACHE_BY_DIR.remove(resourceDir);
            LOG.warn(LogTypes.RESOURCE_NOT_FOUND,
                    "Unable to load string resources from directory " + resourceDir.getPath() + ": " + e.getMessage(), e);
            // Turns the checked exception into an unchecked MissingResourceException with an empty
            // key. It propagates out of the constructor.
            throw new MissingResourceException("Unable to load string resources from directory " + resourceDir.getPath(), MedusaResourceBundle.class.getName(), "");
        }
    }

    @Override
    protected Object handleGetObject(String key) {
        // The first source holding the key wins. Each source's getObject also searches that
        // source's own parent chain.
        for (ResourceBundle bundle : bundles) {
            try {
                return bundle.getObject(key);
            } catch (MissingResourceException mre) {
                // ignoring and trying next bundle
            }
        }
        // Null makes ResourceBundle.getObject try a parent, none of which is set here, and then
        // throw MissingResourceException.
        return null;
    }

    /**
     * Returns an enumeration of the keys.
     *
     * @return an enumeration of the keys
     */
    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(keySet());
    }

    /**
     * Returns the locale of this resource bundle.
     *
     * @return the locale of this resource bundle
     */
    @Override
    public Locale getLocale() {
        return this.locale;
    }

    @Override
    public boolean containsKey(String key) {
        // Checks the sources in the same order as handleGetObject.
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(key)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the keys of this resource bundle.
     *
     * @return the keys of this resource bundle
     */
    @Override
    public Set<String> keySet() {
        // A new set is built on every call. Keys present in several sources appear once.
        Set<String> allKeys = new HashSet<>();
        for (ResourceBundle bundle : bundles) {
            allKeys.addAll(bundle.keySet());
        }
        return allKeys;
    }

    /**
     * Compares the strings of two bundles. Returns true if and only if both bundles have the same keys and all strings are equal.
     */
    public boolean hasEqualContent(MedusaResourceBundle bundle) {

        // Compares the union of keys over all sources, so a key supplied by different sources in
        // the two bundles still counts as equal.
        if (!Sets.symmetricDifference(keySet(), bundle.keySet()).isEmpty()) {
            // The two bundles contain different key sets
            return false;
        }

        for (String key : keySet()) {
            // The key comes from keySet(), so this does not throw for a missing key. A non-String
            // value would throw ClassCastException.
            String string1 = getString(key);
            String string2 = bundle.getString(key);
            if (!string1.equals(string2)) {
                // The two bundles contain different strings
                return false;
            }
        }

        return true;
    }

}
