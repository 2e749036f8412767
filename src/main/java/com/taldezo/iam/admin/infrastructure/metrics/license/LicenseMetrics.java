/*
 * Exposes the active license as five Micrometer gauges: seconds until expiry, validity start as
 * epoch seconds, licensed instance and user limits, and a 0/1 validity flag. Every gauge callback
 * asks the supplier for the license manager again, so each read reflects whichever license is
 * active at that moment rather than the one active at construction.
 */
package com.taldezo.iam.admin.infrastructure.metrics.license;

import com.taldezo.iam.core.misc.util.config.ActiveLicenseEnvironment;
import com.taldezo.iam.license.domain.model.date.LicenseDate;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.google.common.annotations.VisibleForTesting;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Date;
import java.util.function.Supplier;

public class LicenseMetrics {

  private final Supplier<LicenseManager> licenseManagerSupplier;

  @VisibleForTesting
  LicenseMetrics(Supplier<LicenseManager> licenseManagerSupplier, MeterRegistry registry) {
    // Assigned before any gauge is registered, because a registered gauge may be read at once and
    // every callback dereferences this field.
    this.licenseManagerSupplier = licenseManagerSupplier;

    Gauge.builder("iam.license.expiry.in", this::expiryInSeconds)
        .baseUnit("seconds")
        .description("The number of seconds in which the active license expires.")
        .register(registry);

    Gauge.builder("iam.license.valid.from.timestamp", this::notValidBeforeSeconds)
        .baseUnit("seconds")
        .description("Unix epoch time (seconds) at which the active license becomes valid.")
        .register(registry);

    Gauge.builder("iam.license.max.instances", this::instanceCount)
        .description("The maximum number of licensed instances on this system.")
        .register(registry);

    Gauge.builder("iam.license.max.users", this::userCount)
        .description("The maximum number of licensed user on this system.")
        .register(registry);

    Gauge.builder("iam.license.valid", this::isValid)
        .description("Whether the license is valid (1) or not (0).")
        .register(registry);
  }

  @Inject
  public LicenseMetrics(MeterRegistry registry) {
    // A method reference, so the active manager is looked up on each gauge read, not once here.
    this(ActiveLicenseEnvironment::activeLicenseManager, registry);
  }

  private int userCount() {
    return licenseManagerSupplier.get()
        .getLicense()
        .getNrOfLicensedUsers()
        .orElse(0);
  }

  private int isValid() {
    // Example: a start date of tomorrow gives 0, an end date of yesterday gives 0, and a start
    // last week with an end next month gives 1. A missing end date counts as expired.
    return (isLicenseNotYetValid() || isLicenseExpired()) ? 0 : 1;
  }

  private int instanceCount() {
    return licenseManagerSupplier.get()
        .getLicense()
        .getNrOfLicensedInstances()
        .orElse(0);
  }

  private long expiryInSeconds() {
    LicenseDate validUntil = licenseManagerSupplier.get()
        .getLicense()
        .getValidUntilDate();
    if (validUntil == null) {
      return 0L;
    }
    // Whole seconds left, negative once expired: an end 3600 s from now reads 3600, and one an
    // hour ago reads -3600. A missing end date reads 0.
    return validUntil.getDate().toInstant().getEpochSecond() - Instant.now().getEpochSecond();
  }

  private long notValidBeforeSeconds() {
    LicenseDate validFrom = licenseManagerSupplier.get()
        .getLicense()
        .getValidFromDate();
    if (validFrom == null) {
      return 0L;
    }
    return validFrom.getDate().toInstant().getEpochSecond();
  }

  private boolean isLicenseNotYetValid() {
    LicenseDate validFromDate = licenseManagerSupplier.get().getLicense().getValidFromDate();
    // A missing start date never blocks validity.
    return validFromDate != null && validFromDate.isAfter(new Date());
  }

  private boolean isLicenseExpired() {
    LicenseDate validUntilDate = licenseManagerSupplier.get().getLicense().getValidUntilDate();
    return validUntilDate == null || validUntilDate.isBefore(new Date());
  }
}
