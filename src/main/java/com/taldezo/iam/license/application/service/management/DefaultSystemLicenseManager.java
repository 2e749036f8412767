/*
 * Keeps the current license and the message of the last load failure in two volatile fields. The
 * constructor and reloadLicense both refresh these fields through loadLicense.
 * checkIfSystemCoveredByLicense answers from the failure message when there is one, and otherwise
 * asks the SystemLicenseVerifier. Warnings always come from the current license, even the empty
 * one set after a failed load.
 */
package com.taldezo.iam.license.application.service.management;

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
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Loads the license through its loader, on construction and on every reload, and checks it
 * against this system. A license that fails to load is replaced by {@link License#EMPTY_LICENSE},
 * and the failure is the violation that the system check reports.
 */
public class DefaultSystemLicenseManager implements SystemLicenseManager {

    private final LicenseLoader licenseLoader;
    private final Consumer<String> logger;
    /**
     * Built once here. Its address supplier creates a new SystemService each time the verifier
     * calls it, so the MAC-48 addresses are read fresh on each call.
     */
    private final SystemLicenseVerifier verifier;

    /**
     * Every assignment is either the empty license or a value passed through requireNonNull, so
     * getLicense never returns null.
     */
    private volatile License license = License.EMPTY_LICENSE;
    /**
     * Null after a successful load; holds the exception's message after a failed one.
     */
    private volatile String loadFailure;

    /**
     * @param logger receives the messages of license loading and checking
     */
    public DefaultSystemLicenseManager(LicenseLoader licenseLoader, InstanceCounter instanceCounter,
                                       Consumer<String> logger) {
        // Null arguments throw here, before any loading takes place.
        this.licenseLoader = Objects.requireNonNull(licenseLoader);
        this.logger = Objects.requireNonNull(logger);
        this.verifier = new SystemLicenseVerifier(Objects.requireNonNull(instanceCounter),
                                                  () -> SystemService.builder().build().getSystemMac48Addrs(), logger);
        // A LicenseLoadingException does not escape the constructor; it only sets the failure
        // state.
        loadLicense();
    }

    @Override
    public License getLicense() {
        return license;
    }

    @Override
    public void reloadLicense() {
        loadLicense();
    }

    private void loadLicense() {
        try {
            License loaded = licenseLoader.loadLicense();
            // A null from the loader throws NullPointerException before either field changes, so
            // the previous license and failure stay in place.
            license = Objects.requireNonNull(loaded);
            loadFailure = null;
        } catch (LicenseLoadingException e) {
            // A failed reload also discards a license that loaded successfully before.
            license = License.EMPTY_LICENSE;
            loadFailure = e.getMessage();
            log("License could not be loaded: " + e.getMessage());
        }
    }

    @Override
    public List<SystemLicenseViolation> checkIfSystemCoveredByLicense() {
        // Read once into a local, so the check and the message use the same value even if a reload
        // runs at the same time.
        String failure = loadFailure;
        if (failure != null) {
            // Example: a loader failing with message M gives exactly one violation, "No valid
            // license: M". The verifier is not consulted and nothing more is logged, since
            // loadLicense already logged the failure.
            return List.of(new SystemLicenseViolation("No valid license: " + failure));
        }
        List<SystemLicenseViolation> violations = verifier.checkIfSystemCoveredByLicense(license);
        // Logged again on every call, so repeated checks repeat these messages.
        violations.forEach(v -> log("License violation: " + v.getMessage()));
        return violations;
    }

    @Override
    public List<LicenseWarning> collectLicenseWarnings(List<LicenseUserCountingUserStore> userCounters) {
        // Not gated on loadFailure: after a failed load this evaluates the empty license.
        return verifier.collectLicenseWarnings(license, userCounters);
    }

    /**
     * Subclasses may override this. By default, messages go to the Consumer given to the
     * constructor, which also receives the verifier's messages.
     */
    protected void log(String message) {
        logger.accept(message);
    }
}
