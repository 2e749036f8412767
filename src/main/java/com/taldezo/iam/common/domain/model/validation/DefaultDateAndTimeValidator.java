/*
 * Checks a Date against an inclusive range whose bounds are rebuilt from the configuration on
 * every call, so relative bounds follow the clock. Each side uses now plus the configured Duration
 * when one is set and otherwise the absolute instant, and a side with neither stays open. validate
 * rejects null as REQUIRED and hands range checking to DateRange, while getInfo reports the same
 * bounds for display.
 */
package com.taldezo.iam.common.domain.model.validation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.domain.model.validation.info.DateAndTimeRangeValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.application.configuration.validation.DefaultDateAndTimeValidatorConfig;
import com.taldezo.iam.core.misc.util.DateRange;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Default configurable validator for instants (usually date and/or time, can include milliseconds), which are mapped to
 * the model via {@link Date}.
 * <p>
 * Requires {@link DefaultDateAndTimeValidatorConfig}.
 * <p>
 * A relative bound takes precedence over the absolute date of the same side.
 */
@LogicForConfig(DefaultDateAndTimeValidatorConfig.class)
public final class DefaultDateAndTimeValidator implements Validator<Date> {

  private final DefaultDateAndTimeValidatorConfig config;
  private final TimeProvider timeProvider;

  @Inject
  public DefaultDateAndTimeValidator(DefaultDateAndTimeValidatorConfig config, TimeProvider timeProvider) {
    this.config = config;
    this.timeProvider = timeProvider;
  }

  @Override
  public ValidationResult validate(Date input) {
    // A missing value is reported as a REQUIRED error result instead of throwing, before any clock
    // read.
    if (input == null) {
      return ValidationResult.invalid(ValidatorError.validatorError(GenericError.REQUIRED));
    }

    DateRange dateRange = createRange();
    return dateRange.validateInInclusiveRange(Dates.toInstant(input));
  }

  private DateRange createRange() {
    var result = DateRange.builder();
    // The clock is read once so both relative bounds are measured from the same instant.
    Instant now = timeProvider.getCurrentInstant();

    lowerBound(now).ifPresent(result::setFromInstant);
    upperBound(now).ifPresent(result::setToInstant);

    return result.build();
  }

  private Optional<Instant> lowerBound(Instant now) {
    Optional<Duration> duration = config.getMinRelative();
    if (duration.isPresent()) {
      // The Duration may be negative: with now at 10:00 and a minimum of minus 24 hours, the lower
      // bound is 10:00 on the previous day.
      return Optional.of(now.plus(duration.get()));
    } else {
      return config.getMinDate();
    }
  }

  private Optional<Instant> upperBound(Instant now) {
    Optional<Duration> duration = config.getMaxRelative();
    if (duration.isPresent()) {
      return Optional.of(now.plus(duration.get()));
    } else {
      return config.getMaxDate();
    }
  }

  /**
   * Reads the clock again, so the reported bounds can differ slightly from those of an earlier
   * validate call.
   */
  public List<ValidationInfo> getInfo() {

    Instant now = timeProvider.getCurrentInstant();
    Optional<Instant> min = lowerBound(now);
    Optional<Instant> max = upperBound(now);

    // With no bound on either side there is nothing to describe, and an empty list is returned.
    if (min.isEmpty() && max.isEmpty()) {
      return List.of();
    }

    DateAndTimeRangeValidationInfo info;
    if (min.isPresent() && max.isPresent()) {
      info = DateAndTimeRangeValidationInfo.createForRange(min.get(), max.get());
    }
    else if (min.isPresent()) {
      info = DateAndTimeRangeValidationInfo.createForMin(min.get());
    } else {
      info = DateAndTimeRangeValidationInfo.createForMax(max.get());
    }

    return List.of(info);
  }
}
