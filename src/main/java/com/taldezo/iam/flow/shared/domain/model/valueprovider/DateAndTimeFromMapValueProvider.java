package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.DateAndTimeFromMapValueProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.Date;

/** {@link com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider} for any date. */
@LogicForConfig(DateAndTimeFromMapValueProviderConfig.class)
public class DateAndTimeFromMapValueProvider extends EntryFromMapValueProvider
    implements ValueProvider<Date> {
  private static final ELogger LOG =
      ELoggerFactory.getLogger(DateAndTimeFromMapValueProvider.class);

  @Inject
  protected DateAndTimeFromMapValueProvider(
      final Provider<ValueMapProviderList> valueMapProviderList,
      final Provider<EntryFromMapValueProviderSettings> settings) {
    super(valueMapProviderList, settings);
  }

  /**
   * Parses supplied value as a date/time.
   *
   * <p>The value is parsed as follows:
   *
   * <ul>
   *   <li>{@code null} is parsed as {@code null}.
   *   <li>If the supplied value is a {@link String}, then it is parsed according to rules described
   *       in {@link Dates#toDate(String)}, and throws otherwise.
   *   <li>If the supplied value is already a {@link Date}, it is returned as-is.
   *   <li>If the supplied value is already {@link Instant}, it is parsed via {@link
   *       Date#from(Instant)}
   *   <li>Any other type throws.
   * </ul>
   *
   * <p>Invalid values with key {@code key} throw a {@link FailureException} if the supplied
   * {@code key} with the value {@code value} cannot be interpreted as a date/time.
   */
  @Override
  public Date getValue() {
    // Date values are returned as the same instance, and Instant values are converted. Date.from
    // throws IllegalArgumentException for instants outside the range Date can hold. The specific
    // cases must stay above the catch-all Object case.
    return switch (getValueMapEntry()) {
      case null -> null;
      case Date x -> x;
      case Instant i -> Date.from(i);
      case String s -> parseDateTimeString(s);
      case Object o ->
          throw new FailureException(
              "Cannot convert value with key '"
                  + getEntryKey()
                  + "' to a valid date and time representation. Actual type: "
                  + o.getClass().getSimpleName());
    };
  }

  /**
   * The ViolationException from Dates.toDate becomes a FailureException. The raw value and the
   * cause appear only in the debug log, not in the thrown message.
   */
  private Date parseDateTimeString(final String valueString) {
    try {
      return Dates.toDate(valueString);
    } catch (final ViolationException ex) {
      LOG.debug(
          "Failed to convert string of key '"
              + getEntryKey()
              + "' to a valid date and time. Provided value: \""
              + valueString
              + "\", Cause: "
              + ex.getMessage());
      throw new FailureException(
          "Failed to convert string of key '" + getEntryKey() + "' to a valid date and time.");
    }
  }
}
