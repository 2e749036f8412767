/*
 * Static helpers around the DisableAnalytics licensed module: one tests a loaded license for it,
 * the other loads the license from a file and logs one line saying whether analytics runs.
 */
package com.taldezo.iam.license.application.service.management;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.license.domain.model.loader.LicenseLoadingException;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.license.domain.service.loader.LicenseLoader;

import java.nio.file.Path;

public final class LicenseUtils {

    /**
     * The licensed module that turns analytics off.
     */
    public static final String DISABLE_ANALYTICS_MODULE = "DisableAnalytics";

    /**
     * Throwing here keeps the class from being instantiated even through reflection.
     */
    private LicenseUtils() {
        throw new AssertionError();
    }

    public static boolean containsDisableAnalyticsModule(License license) {
        // Matching is exact and case-sensitive, and License always holds a non-null module set, so
        // a license without modules gives false; a license listing "Any" does not match either.
        return license.getLicensedModules().contains(DISABLE_ANALYTICS_MODULE);
    }

    /**
     * Logs whether analytics is enabled: only if the license in the given file loads, does not
     * license {@value #DISABLE_ANALYTICS_MODULE} and analytics is not disabled by the override.
     *
     * @param messagePrefix put in front of the logged message
     */
    public static void writeAnalyticsStatusToLog(ELogger log, boolean disableAnalyticsOverride, Path licenseFile,
                                                 String messagePrefix) {
        String status;
        try {
            License license = LicenseLoader.forFile(licenseFile).loadLicense();
            // The license module is tested before the override, so the message names the license
            // as the reason even when the override is also set.
            if (containsDisableAnalyticsModule(license)) {
                status = "Analytics is disabled by the license.";
            } else if (disableAnalyticsOverride) {
                status = "Analytics is disabled by the override setting.";
            } else {
                status = "Analytics is enabled.";
            }
        } catch (LicenseLoadingException e) {
            // Any load failure is logged as disabled analytics whatever the override says, with
            // the loader's message, such as a missing file, appended.
            status = "Analytics is disabled, as there is no valid license: " + e.getMessage();
        }
        // The prefix is joined without a separator, so callers supply their own trailing space or
        // punctuation.
        log.info(messagePrefix + status);
    }
}
