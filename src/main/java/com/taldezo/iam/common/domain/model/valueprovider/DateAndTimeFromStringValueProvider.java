/*
 * Turns a string supplied by another value provider into a Date by trying a list of FastDateFormat
 * patterns. A null string is passed through as null, and a value no pattern fully parses raises a
 * ViolationException naming the value and all patterns. Both dependencies are resolved through
 * Providers on each call.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.DateAndTimeFromStringValueProviderConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.text.ParsePosition;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.time.FastDateFormat;

@LogicForConfig(DateAndTimeFromStringValueProviderConfig.class)
public final class DateAndTimeFromStringValueProvider implements ValueProvider<Date> {

  private static final ELogger LOG = ELoggerFactory.getLogger(DateAndTimeFromStringValueProvider.class);

  private final Provider<ValueProvider<String>> stringDateValueProvider;
  private final Provider<List<FastDateFormat>> formats;

  @Inject
  DateAndTimeFromStringValueProvider(Provider<ValueProvider<String>> stringDateValueProvider,
                                     Provider<List<FastDateFormat>> formats) {
    this.stringDateValueProvider = stringDateValueProvider;
    this.formats = formats;
  }

  @Override
  public Date getValue() {
    String dateAndTimeString = stringDateValueProvider.get().getValue();
    // Null is treated as no value, not as a parse failure, so callers must handle a null Date.
    if (dateAndTimeString == null) {
      LOG.info("Value is null, returning null instead of a date and time value.");
      return null;
    }

    // Formats are tried in list order, and the first one that parses the whole value wins. Order
    // therefore matters when an input fits several patterns. If none parses, the exception lists
    // every pattern tried.
    return formats.get().stream()
        .map(fmt -> {
          // A fresh ParsePosition per format keeps every attempt starting at index 0, independent
          // of earlier attempts.
          ParsePosition position = new ParsePosition(0);
          Date date = fmt.parse(dateAndTimeString, position);
          // A partial parse counts as failure: a date-only pattern given a value with a trailing
          // time stops early, leaving the index below the length, so null is returned and filtered
          // out.
          return position.getIndex() == dateAndTimeString.length() ? date : null;
        })
        .filter(Objects::nonNull)
        .findFirst()
        .orElseThrow(() -> new ViolationException(
            "Could not parse value '%s' with formats %s".formatted(dateAndTimeString,
                formats.get().stream().map(FastDateFormat::getPattern).toList())));
  }
}
