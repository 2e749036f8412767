package com.taldezo.iam.license.application.service.management;

import com.taldezo.iam.license.application.service.verification.store.LicenseUserCountingUserStore;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.license.domain.model.verification.warnings.LicenseWarning;
import com.taldezo.iam.license.domain.service.verification.exception.SystemLicenseViolation;

import java.util.List;

/**
 * Holds the active license and checks it against this system.
 */
public interface SystemLicenseManager {

    /**
     * The active license, {@link License#EMPTY_LICENSE} if none could be loaded.
     */
    License getLicense();

    /**
     * Loads the license again, for example after its file changed.
     */
    void reloadLicense();

    /**
     * @return the reasons why the active license does not cover this system, empty if it does
     */
    List<SystemLicenseViolation> checkIfSystemCoveredByLicense();

    /**
     * @param userCounters the stores whose users count for the license
     * @return the warnings about the active license
     */
    List<LicenseWarning> collectLicenseWarnings(List<LicenseUserCountingUserStore> userCounters);
}
