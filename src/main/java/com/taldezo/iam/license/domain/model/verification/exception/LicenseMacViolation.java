/*
 * A violation holding the license's MAC addresses and the host's as unmodifiable copies, with a
 * message listing both sets.
 */
package com.taldezo.iam.license.domain.model.verification.exception;

import com.taldezo.iam.license.domain.model.mac.Mac48Address;
import com.taldezo.iam.license.domain.service.verification.exception.SystemLicenseViolation;

import java.util.Set;

/**
 * None of this host's MAC addresses is among the licensed ones.
 */
public class LicenseMacViolation extends SystemLicenseViolation {

    private final Set<Mac48Address> licensedMacAddrs;
    private final Set<Mac48Address> systemMacAddrs;

    public LicenseMacViolation(Set<Mac48Address> licensedMacAddrs, Set<Mac48Address> systemMacAddrs) {
        // The message is built from the sets as given, so its order follows the caller's sets,
        // while the copies made by Set.copyOf have no fixed iteration order.
        super("License is bound to the MAC addresses " + licensedMacAddrs
            + ", but this system has the MAC addresses " + systemMacAddrs);
        this.licensedMacAddrs = Set.copyOf(licensedMacAddrs);
        this.systemMacAddrs = Set.copyOf(systemMacAddrs);
    }

    public Set<Mac48Address> getLicensedMacAddrs() {
        return licensedMacAddrs;
    }

    public Set<Mac48Address> getSystemMacAddrs() {
        return systemMacAddrs;
    }
}
