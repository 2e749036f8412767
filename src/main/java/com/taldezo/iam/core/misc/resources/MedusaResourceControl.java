/*
 * ResourceBundle.Control for ResourceBundle.getBundle that limits loading to properties files,
 * turns off the fallback locale and applies one fixed cache time to live.
 */
package com.taldezo.iam.core.misc.resources;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The resource bundle control of the string resources on the file system: only properties files, no
 * fallback to the default locale (a bundle is only found for the requested locale and its parents), and
 * cached bundles are checked for changes after the given time.
 */
public class MedusaResourceControl extends ResourceBundle.Control {

    private final long timeToLive;

    /**
     * @param timeToLive milliseconds a loaded bundle is used before its file is checked for changes
     */
    public MedusaResourceControl(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    @Override
    public List<String> getFormats(String baseName) {
        // Only the java.properties format is searched, so class-based bundles are never looked up.
        return FORMAT_PROPERTIES;
    }

    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        // By the Control contract, null means there is no fallback locale to try.
        return null;
    }

    @Override
    public long getTimeToLive(String baseName, Locale locale) {
        // The same value applies to every base name and locale; Control's TTL_DONT_CACHE and
        // TTL_NO_EXPIRATION_CONTROL are its special values.
        return timeToLive;
    }
}
