/*
 * Checks a license given as text without touching the active one: each call loads the text through
 * LicenseLoader and passes the result to one SystemLicenseVerifier built in the constructor. The
 * verifier reads the host's MAC addresses through a new SystemService on each MAC check. It sends
 * its messages to the class logger as generic warnings. A load failure becomes a result rather
 * than an exception, but each method shapes it differently: one violation for the coverage check,
 * no warnings for the warning collection.
 */
package com.taldezo.iam.license.application.service.management;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.license.application.service.system.SystemService;
import com.taldezo.iam.license.application.service.verification.store.LicenseUserCountingUserStore;
import com.taldezo.iam.license.domain.model.loader.LicenseLoadingException;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.license.domain.model.verification.warnings.LicenseWarning;
import com.taldezo.iam.license.domain.service.counter.InstanceCounter;
import com.taldezo.iam.license.domain.service.loader.LicenseLoader;
import com.taldezo.iam.license.domain.service.verification.SystemLicenseVerifier;
import com.taldezo.iam.license.domain.service.verification.exception.SystemLicenseViolation;

import java.util.List;

/**
 * Checks a license given as text, apart from the active one, for example before it is activated.
 */
public class DetachedLicenseManager {

    private static final ELogger LOG = ELoggerFactory.getLogger(DetachedLicenseManager.class);

    private final SystemLicenseVerifier verifier;

    public DetachedLicenseManager(InstanceCounter instanceCounter) {
        // The MAC supplier builds a new SystemService each time it is called, so the addresses are
        // read when a check runs, not when this manager is created. A SocketException there
        // surfaces as an IllegalStateException from the check.
        this.verifier = new SystemLicenseVerifier(instanceCounter,
                                                  () -> SystemService.builder().build().getSystemMac48Addrs(),
                                                  message -> LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, message));
    }

    /**
     * @return the reasons why the given license does not cover this system, empty if it does; a
     *     license that cannot be loaded gives one plain {@link SystemLicenseViolation}
     */
    public List<SystemLicenseViolation> checkIfSystemCoveredByLicense(String licenseText) {
        try {
            // The text is loaded again on every call, and only LicenseLoadingException is caught,
            // so other exceptions from the verifier pass through.
            return verifier.checkIfSystemCoveredByLicense(LicenseLoader.forText(licenseText).loadLicense());
        } catch (LicenseLoadingException e) {
            // The load message is carried in the violation text: blank text, for example, gives
            // "License could not be loaded: The license is empty".
            return List.of(new SystemLicenseViolation("License could not be loaded: " + e.getMessage()));
        }
    }

    /**
     * @return the warnings about the given license, empty if it cannot be loaded
     */
    public List<LicenseWarning> collectLicenseWarnings(String licenseText,
                                                       List<LicenseUserCountingUserStore> userCounters) {
        License license;
        try {
            license = LicenseLoader.forText(licenseText).loadLicense();
        } catch (LicenseLoadingException e) {
            // An unloadable license gives the same empty list as a loaded license with nothing to
            // warn about; checkIfSystemCoveredByLicense tells the two apart.
            return List.of();
        }
        return verifier.collectLicenseWarnings(license, userCounters);
    }
}
