/*
 * Checks a LocalDate against an inclusive range rebuilt on every call from the configuration and
 * the current day. Each side takes today plus the configured Period when one is set and otherwise
 * the absolute date, and a side with neither stays open. validate returns a REQUIRED error for
 * null and otherwise hands the check to LocalDateRange, while getInfo reports the same bounds.
 */
package com.taldezo.iam.common.domain.model.validation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.domain.model.validation.info.DateRangeValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.application.configuration.validation.DefaultDateValidatorConfig;
import com.taldezo.iam.common.infrastructure.LocalDateRange;

import jakarta.inject.Inject;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

/**
 * Default configurable validator for model dates, mapped as {@link LocalDate}.
 * <p>
 * Requires {@link DefaultDateValidatorConfig}.
 * <p>
 * A relative bound takes precedence over the absolute date of the same side.
 */
@LogicForConfig(DefaultDateValidatorConfig.class)
public final class DefaultDateValidator implements Validator<LocalDate> {

  private final DefaultDateValidatorConfig config;
  private final TimeProvider timeProvider;

  @Inject
  public DefaultDateValidator(DefaultDateValidatorConfig config, TimeProvider timeProvider) {
    this.config = config;
    this.timeProvider = timeProvider;
  }

  @Override
  public ValidationResult validate(LocalDate input) {
    if (input == null) {
      return ValidationResult.invalid(ValidatorError.validatorError(GenericError.REQUIRED));
    }

    LocalDateRange range = createRange();
    return range.validateInInclusiveRange(input);
  }

  private LocalDateRange createRange() {
    var result = LocalDateRange.builder();
    // Today is taken in the JVM's default time zone, so hosts in different zones can compute a
    // different day, and thus different relative bounds, at the same instant.
    LocalDate today = LocalDate.ofInstant(timeProvider.getCurrentInstant(),
        ZoneId.systemDefault());

    // A side is set on the builder only when a bound exists; an absent side leaves the range open.
    lowerBound(today).ifPresent(result::fromDate);
    upperBound(today).ifPresent(result::toDate);

    return result.build();
  }

  private Optional<LocalDate> lowerBound(LocalDate today) {
    Optional<Period> period = config.getMinRelative();
    if (period.isPresent()) {
      return Optional.of(today.plus(period.get()));
    } else {
      return config.getMinDate();
    }
  }

  private Optional<LocalDate> upperBound(LocalDate today) {
    Optional<Period> period = config.getMaxRelative();
    if (period.isPresent()) {
      // Periods are added field by field: a maximum of minus 18 years gives the same month and day
      // 18 years before today.
      return Optional.of(today.plus(period.get()));
    } else {
      return config.getMaxDate();
    }
  }

  public List<ValidationInfo> getInfo() {

    // Computed the same way as in createRange, so on the same day the reported bounds match what
    // validate checks.
    LocalDate today = LocalDate.ofInstant(timeProvider.getCurrentInstant(),
        ZoneId.systemDefault());
    Optional<LocalDate> min = lowerBound(today);
    Optional<LocalDate> max = upperBound(today);

    // An empty list is returned when neither side is bounded.
    if (min.isEmpty() && max.isEmpty()) {
      return List.of();
    }

    DateRangeValidationInfo info;
    if (min.isPresent() && max.isPresent()) {
      info = DateRangeValidationInfo.createForRange(min.get(), max.get());
    }
    else if (min.isPresent()) {
      info = DateRangeValidationInfo.createForMin(min.get());
    } else {
      info = DateRangeValidationInfo.createForMax(max.get());
    }

    return List.of(info);
  }
}
