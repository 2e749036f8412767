/*
 * Turns a string from another value provider into a LocalDate using the ISO-8601 local date
 * format. It passes null through as null and reports any unparseable string as a
 * ViolationException.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.DateFromStringValueProviderConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

@LogicForConfig(DateFromStringValueProviderConfig.class)
public final class DateFromStringValueProvider implements ValueProvider<LocalDate> {

  private static final ELogger LOG = ELoggerFactory.getLogger(DateFromStringValueProvider.class);

  private final Provider<ValueProvider<String>> stringDateValueProvider;

  @Inject
  DateFromStringValueProvider(Provider<ValueProvider<String>> stringDateValueProvider) {
    this.stringDateValueProvider = stringDateValueProvider;
  }

  @Override
  public LocalDate getValue() {
    String dateString = stringDateValueProvider.get().getValue();
    // A null string is not an error here; it yields a null date with an info log.
    if (dateString == null) {
      LOG.info("Value is null, returning null instead of a date value.");
      return null;
    }
    try {
      // Only the strict yyyy-MM-dd form parses: a month or day without its leading zero, or any
      // trailing text, throws DateTimeParseException.
      return LocalDate.parse(dateString);
    } catch (DateTimeParseException e) {
      // The parse exception is replaced, so its detail is not carried over.
      throw new ViolationException(
          "Could not parse date value " + stringDateValueProvider.get().getValue()
              + " as ISO-8601 date.");
    }
  }

}
