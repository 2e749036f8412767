/*
 * Checks a License against the running host and derives warnings from it. The coverage check
 * refuses EMPTY_LICENSE outright. Otherwise it runs three independent checks (dates, instance
 * count, MAC binding), each adding at most one violation in that order. The instance counter is
 * asked only when the license limits instances, and the MAC supplier only when it lists addresses.
 * Warnings are collected separately, without running the coverage check; a user store whose count
 * throws is logged through the given consumer and skipped.
 */
package com.taldezo.iam.license.domain.service.verification;

import com.taldezo.iam.license.application.service.verification.store.LicenseUserCountingUserStore;
import com.taldezo.iam.license.domain.model.date.LicenseDate;
import com.taldezo.iam.license.domain.model.mac.Mac48Address;
import com.taldezo.iam.license.domain.model.verification.exception.LicenseDateViolation;
import com.taldezo.iam.license.domain.model.verification.exception.LicenseDateViolation.LicenseDateViolationReason;
import com.taldezo.iam.license.domain.model.verification.exception.LicenseInstanceCountViolation;
import com.taldezo.iam.license.domain.model.verification.exception.LicenseMacViolation;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.license.domain.model.verification.warnings.LicenseWarning;
import com.taldezo.iam.license.domain.model.verification.warnings.UserCountWarning;
import com.taldezo.iam.license.domain.service.counter.InstanceCounter;
import com.taldezo.iam.license.domain.service.verification.exception.SystemLicenseViolation;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Checks a license against this system: its validity dates against today, its instance limit
 * against the instances present, and its MAC addresses against those of this host. It also
 * collects the warnings about a license that covers the system.
 */
public final class SystemLicenseVerifier {

    /**
     * A license that ends within this many days gets a warning.
     */
    private static final int EXPIRY_WARNING_DAYS = 30;
    /**
     * A user count of at least this percentage of the licensed users gets a warning.
     */
    private static final int USER_COUNT_WARNING_PERCENT = 90;

    /**
     * Asked only when the license sets an instance limit; it may report an unknown count.
     */
    private final InstanceCounter instanceCounter;
    /**
     * Called once per MAC check, so the host is not queried for licenses without MAC binding.
     */
    private final Supplier<Set<Mac48Address>> systemMacAddrs;
    /**
     * Receives one text for each user store whose count fails; nothing else is logged through it.
     */
    private final Consumer<String> logger;

    public SystemLicenseVerifier(InstanceCounter instanceCounter, Supplier<Set<Mac48Address>> systemMacAddrs,
                                 Consumer<String> logger) {
        this.instanceCounter = instanceCounter;
        this.systemMacAddrs = systemMacAddrs;
        this.logger = logger;
    }

    /**
     * @return the violations, empty if the license covers this system
     */
    public List<SystemLicenseViolation> checkIfSystemCoveredByLicense(License license) {
        // Equality is by content, so any license without data, not just the constant itself, gets
        // one plain violation here and the other checks are skipped.
        if (License.EMPTY_LICENSE.equals(license)) {
            return List.of(new SystemLicenseViolation("No license"));
        }
        List<SystemLicenseViolation> violations = new ArrayList<>();
        // Each check adds at most one violation, so the list holds zero to three entries in the
        // order dates, instances, MAC addresses.
        checkDates(license).ifPresent(violations::add);
        checkInstanceCount(license).ifPresent(violations::add);
        checkMacAddresses(license).ifPresent(violations::add);
        return violations;
    }

    private static Optional<SystemLicenseViolation> checkDates(License license) {
        // today only feeds the violation's text and fields; the comparisons use now, which
        // LicenseDate reduces to a day in the default zone.
        LicenseDate today = LicenseDate.today();
        Date now = new Date();
        LicenseDate validFrom = license.getValidFromDate();
        LicenseDate validUntil = license.getValidUntilDate();
        // period only selects the reason; it does not change which bound is tested.
        boolean period = validFrom != null && validUntil != null;
        // Not-yet-valid is tested first and returns at once, so if both bounds fail only this
        // reason is reported; a first valid day equal to today passes, since whole days are
        // compared.
        if (validFrom != null && validFrom.isAfter(now)) {
            return Optional.of(new LicenseDateViolation(period ? LicenseDateViolationReason.DATE_NOT_YET_VALID_PERIOD
                                                               : LicenseDateViolationReason.DATE_NOT_YET_VALID,
                                                        today, validFrom, validUntil));
        }
        // The last valid day still counts: with validUntil on day D the license passes throughout
        // D and fails from D+1 on.
        if (validUntil != null && validUntil.isBefore(now)) {
            return Optional.of(new LicenseDateViolation(period ? LicenseDateViolationReason.DATE_EXPIRED_PERIOD
                                                               : LicenseDateViolationReason.DATE_EXPIRED,
                                                        today, validFrom, validUntil));
        }
        return Optional.empty();
    }

    private Optional<SystemLicenseViolation> checkInstanceCount(License license) {
        Optional<Integer> licensedInstances = license.getNrOfLicensedInstances();
        // No limit allows any number of instances, and the counter is never called.
        if (licensedInstances.isEmpty()) {
            return Optional.empty();
        }
        Optional<Integer> presentInstances;
        try {
            presentInstances = instanceCounter.countInstances();
        } catch (IOException e) {
            // A counting failure is itself a violation, so a strict counter that cannot read its
            // directory fails this check; the text embeds the exception's toString, class name
            // included.
            return Optional.of(new SystemLicenseViolation("The number of instances cannot be determined: " + e));
        }
        // An unknown count passes, and the limit is inclusive: with a limit of 2, two instances
        // pass and three fail.
        if (presentInstances.isPresent() && presentInstances.get() > licensedInstances.get()) {
            return Optional.of(new LicenseInstanceCountViolation(licensedInstances.get(), presentInstances.get()));
        }
        return Optional.empty();
    }

    private Optional<SystemLicenseViolation> checkMacAddresses(License license) {
        Set<Mac48Address> licensedMacAddrs = license.getLicensedMacAddrs();
        // A license without addresses is not bound to any host.
        if (licensedMacAddrs.isEmpty()) {
            return Optional.empty();
        }
        Set<Mac48Address> hostMacAddrs = systemMacAddrs.get();
        // One shared address is enough: a license listing two addresses passes on a host that has
        // either one. A host without usable addresses gives an empty set and fails whenever
        // addresses are licensed.
        if (Collections.disjoint(licensedMacAddrs, hostMacAddrs)) {
            return Optional.of(new LicenseMacViolation(licensedMacAddrs, hostMacAddrs));
        }
        return Optional.empty();
    }

    /**
     * Warns about a license that ends soon and about a user count that exceeds or nearly reaches
     * the licensed number of users. A store whose count fails is left out.
     */
    public List<LicenseWarning> collectLicenseWarnings(License license,
                                                       Collection<? extends LicenseUserCountingUserStore> userCounters) {
        List<LicenseWarning> warnings = new ArrayList<>();
        // The expiry warning comes first, then at most one user count warning, so the list holds
        // zero to two entries.
        expiryWarning(license).ifPresent(warnings::add);
        // Stores are counted only when the license limits users; without a limit no store is asked
        // and nothing is logged.
        license.getNrOfLicensedUsers().flatMap(licensedUsers -> userCountWarning(licensedUsers, userCounters))
               .ifPresent(warnings::add);
        return warnings;
    }

    private static Optional<LicenseWarning> expiryWarning(License license) {
        LicenseDate validUntil = license.getValidUntilDate();
        Date now = new Date();
        // No warning for a license without a last day, for one whose last day has passed, or for
        // one ending more than 30 days from today. The window is inclusive in whole days: a last
        // valid day today or exactly 30 days ahead warns, 31 days ahead does not.
        if (validUntil == null || validUntil.isBefore(now)
            || validUntil.isAfter(new LicenseDate(LocalDate.now().plusDays(EXPIRY_WARNING_DAYS)).getDate())) {
            return Optional.empty();
        }
        // The argument holds the start of the last valid day as a Date in the default zone, not
        // the LicenseDate itself.
        return Optional.of(new LicenseWarning(LicenseWarning.LICENSE_EXPIRES_SOON, LicenseWarning.Severity.MEDIUM,
                                              "The license expires on " + validUntil + ".",
                                              Map.of("validUntil", validUntil.getDate())));
    }

    private Optional<LicenseWarning> userCountWarning(int licensedUsers,
                                                      Collection<? extends LicenseUserCountingUserStore> userCounters) {
        // Store counts are not summed: the largest single count is taken as the current user
        // count, and stores whose count failed drop out through Optional::stream.
        // getEfficientUserCountLimit is not consulted, so a count cut off at a store's limit is
        // compared as it stands.
        Optional<Integer> currentUsers = userCounters.stream()
                                                     .map(this::countUsers)
                                                     .flatMap(Optional::stream)
                                                     .max(Integer::compareTo);
        // No store, or no store that could be counted, gives no warning rather than a count of
        // zero.
        if (currentUsers.isEmpty()) {
            return Optional.empty();
        }
        int count = currentUsers.get();
        // Only a count strictly above the limit is exceeded; a count equal to the limit falls
        // through to the nearly-reached test.
        if (count > licensedUsers) {
            return Optional.of(UserCountWarning.exceeded(licensedUsers, count));
        }
        // Comparing in long without division avoids rounding and int overflow. With 100 licensed
        // users, 90 gives 9000 >= 9000 and warns, while 89 does not; with 10 licensed users, 9
        // warns. A limit of 0 with a count of 0 also warns here.
        if ((long) count * 100 >= (long) licensedUsers * USER_COUNT_WARNING_PERCENT) {
            return Optional.of(UserCountWarning.nearlyReached(licensedUsers, count));
        }
        return Optional.empty();
    }

    private Optional<Integer> countUsers(LicenseUserCountingUserStore store) {
        try {
            // Only unchecked exceptions are caught; an Error still propagates out of the warning
            // collection.
            return Optional.of(store.countLicenseRelevantUsers());
        } catch (RuntimeException e) {
            // The log text carries only the exception message and does not name the store.
            logger.accept("Cannot count the license-relevant users of a user store: " + e.getMessage());
            return Optional.empty();
        }
    }
}
