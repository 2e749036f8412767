/*
 * Immutable value holding a license's content, built only through the Lombok builder on the
 * private constructor. Dates, limits and identity fields may be null. The three sets are never
 * null, because the constructor turns a missing set into an empty one and copies the rest. Lombok
 * generates getters, equality over all fields and toString. The two limits are exposed only
 * through the hand-written Optional getters below.
 */
package com.taldezo.iam.license.domain.model.verification.input;

import com.taldezo.iam.license.domain.model.date.LicenseDate;
import com.taldezo.iam.license.domain.model.mac.Mac48Address;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Optional;
import java.util.Set;

/**
 * The content of a verified license: who it is issued to, when it is valid, and what it covers.
 * A date, limit or address list that is not set does not restrict the system. Two licenses with
 * the same content are equal.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class License {

    /**
     * Stands for "no license": it carries no data and covers nothing.
     */
    public static final License EMPTY_LICENSE = License.builder().build();

    private final String owner;
    private final String environment;
    private final LicenseDate issueDate;
    private final LicenseDate validFromDate;
    private final LicenseDate validUntilDate;
    /**
     * The generated getter is switched off for both limits, so callers see an Optional and never
     * the raw null.
     */
    @Getter(lombok.AccessLevel.NONE)
    private final Integer nrOfLicensedUsers;
    @Getter(lombok.AccessLevel.NONE)
    private final Integer nrOfLicensedInstances;
    /**
     * Module tags such as "OAuthServer"; "Any" covers every module.
     */
    private final Set<String> licensedModules;
    private final Set<String> bundles;
    private final Set<Mac48Address> licensedMacAddrs;

    /**
     * Equality covers every field, so any license built with no values, or only with empty sets,
     * equals EMPTY_LICENSE, and SystemLicenseVerifier treats it as no license.
     */
    @Builder
    private License(String owner, String environment, LicenseDate issueDate, LicenseDate validFromDate,
                    LicenseDate validUntilDate, Integer nrOfLicensedUsers, Integer nrOfLicensedInstances,
                    Set<String> licensedModules, Set<String> bundles, Set<Mac48Address> licensedMacAddrs) {
        this.owner = owner;
        this.environment = environment;
        this.issueDate = issueDate;
        this.validFromDate = validFromDate;
        this.validUntilDate = validUntilDate;
        this.nrOfLicensedUsers = nrOfLicensedUsers;
        this.nrOfLicensedInstances = nrOfLicensedInstances;
        // Set.copyOf gives an unmodifiable copy, so later changes to the set passed to the builder
        // do not reach the license; a null element in any set throws NullPointerException here.
        this.licensedModules = licensedModules == null ? Set.of() : Set.copyOf(licensedModules);
        this.bundles = bundles == null ? Set.of() : Set.copyOf(bundles);
        this.licensedMacAddrs = licensedMacAddrs == null ? Set.of() : Set.copyOf(licensedMacAddrs);
    }

    /**
     * Empty when the number of users is not limited.
     */
    public Optional<Integer> getNrOfLicensedUsers() {
        return Optional.ofNullable(nrOfLicensedUsers);
    }

    /**
     * Empty when the number of instances is not limited.
     */
    public Optional<Integer> getNrOfLicensedInstances() {
        return Optional.ofNullable(nrOfLicensedInstances);
    }
}
