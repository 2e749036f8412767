package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.DateFromMapValueProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.LocalDate;

/**
 * {@link com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider} for dates (without
 * time).
 */
@LogicForConfig(DateFromMapValueProviderConfig.class)
public class DateFromMapValueProvider extends EntryFromMapValueProvider
    implements ValueProvider<LocalDate> {
  private static final ELogger LOG = ELoggerFactory.getLogger(DateFromMapValueProvider.class);

  @Inject
  public DateFromMapValueProvider(
      final Provider<ValueMapProviderList> valueMapProviderList,
      final Provider<EntryFromMapValueProviderSettings> settings) {
    super(valueMapProviderList, settings);
  }

  /**
   * Parses supplied value as a date.
   *
   * <p>The value is parsed as follows:
   *
   * <ul>
   *   <li>{@code null} is parsed as {@code null}.
   *   <li>If the supplied value is a {@link String}, then it is parsed according to rules described
   *       in {@link Dates#toLocalDate(String)}, and throws otherwise.
   *   <li>If the supplied value is already a {@link LocalDate}, it is returned as-is.
   *   <li>Any other type throws.
   * </ul>
   *
   * <p>Invalid values with key {@code key} throw a {@link FailureException} if the supplied
   * {@code key} with the value {@code value} cannot be interpreted as a date.
   */
  @Override
  public LocalDate getValue() {
    // Unlike the date-and-time provider, there is no Date or Instant case here. Such values fall
    // through to Object and throw.
    return switch (getValueMapEntry()) {
      case null -> null;
      case LocalDate l -> l;
      case String s -> parseDateString(s);
      case Object o ->
          throw new FailureException(
              "Cannot convert value with key '"
                  + getEntryKey()
                  + "' to a valid date. Actual type: "
                  + o.getClass().getSimpleName());
    };
  }

  private LocalDate parseDateString(final String valueString) {
    // Validity is checked first, so Dates.toLocalDate only ever sees strings that isValidLocalDate
    // accepts. The rejected value appears only in the debug log.
    if (!Dates.isValidLocalDate(valueString)) {
      LOG.debug(
          "String with key '"
              + getEntryKey()
              + "' is not a valid date format. Provided value: "
              + valueString);
      throw new FailureException(
          "String with key '" + getEntryKey() + "' is not a valid date format.");
    }
    return Dates.toLocalDate(valueString);
  }
}
