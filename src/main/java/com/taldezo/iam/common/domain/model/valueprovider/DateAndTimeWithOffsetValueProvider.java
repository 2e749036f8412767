/*
 * Computes a Date by shifting a starting Date from one value provider by an Integer amount from
 * another, in the unit named by the settings. The unit picks a DateUtils add method, and the start
 * and amount are fetched on each call. A null start or amount raises a ViolationException.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.DateAndTimeWithOffsetValueProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;
import java.util.Optional;
import java.util.function.BiFunction;

import org.apache.commons.lang3.time.DateUtils;

@LogicForConfig(DateAndTimeWithOffsetValueProviderConfig.class)
public final class DateAndTimeWithOffsetValueProvider implements ValueProvider<Date> {

  private final Provider<DateAndTimeWithOffsetValueProviderSettings> settings;
  private final Provider<ValueProvider<Date>> startingDateAndTimeProvider;
  private final Provider<ValueProvider<Integer>> offsetAmountProvider;

  @Inject
  DateAndTimeWithOffsetValueProvider(Provider<DateAndTimeWithOffsetValueProviderSettings> settings,
                                     Provider<ValueProvider<Date>> startingDateAndTimeProvider,
                                     Provider<ValueProvider<Integer>> offsetAmountProvider) {
    this.settings = settings;
    this.startingDateAndTimeProvider = startingDateAndTimeProvider;
    this.offsetAmountProvider = offsetAmountProvider;
  }

  @Override
  public Date getValue() {
    // Arguments are evaluated left to right, so a missing starting date is reported before a
    // missing offset. A negative amount moves backwards: DAYS with -7 yields seven days before the
    // start.
    return additionFunction(settings.get().unit())
        .apply(getStartingDateAndTime(), getOffsetAmount());

  }

  private Integer getOffsetAmount() {
    return Optional.ofNullable(offsetAmountProvider.get().getValue())
        .orElseThrow(() -> new ViolationException("Must specify an offset amount."));
  }

  private Date getStartingDateAndTime() {
    return Optional.ofNullable(startingDateAndTimeProvider.get().getValue())
        .orElseThrow(() -> new ViolationException("Must specify a starting date."));
  }

  /**
   * Each enum constant maps to the matching DateUtils method, which returns a new Date and leaves
   * its input unchanged; the switch expression covers all seven units.
   */
  private static BiFunction<Date, Integer, Date> additionFunction(
      DateAndTimeWithOffsetValueProviderConfig.DateAndTimeUnit unit) {
    return switch (unit) {
      case YEARS -> DateUtils::addYears;
      // Month addition goes through Calendar, so a start on day 31 plus one month lands on the
      // last day of a shorter month.
      case MONTHS -> DateUtils::addMonths;
      case DAYS -> DateUtils::addDays;
      case HOURS -> DateUtils::addHours;
      case MINUTES -> DateUtils::addMinutes;
      case SECONDS -> DateUtils::addSeconds;
      case MILLISECONDS -> DateUtils::addMilliseconds;
    };
  }
}
