package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FuturaeRequestTimestampFormatter {

  private static final String RFC_2822_PATTERN = "EEE, dd MMM yyyy HH:mm:ss Z";
  /**
   * Locale.US keeps day and month names English whatever the default locale, and Z yields a
   * numeric offset such as +0000. SimpleDateFormat is not thread-safe, so concurrent calls on one
   * instance synchronize on it.
   */
  private final SimpleDateFormat rfc2822 = new SimpleDateFormat(RFC_2822_PATTERN, Locale.US);

  @NonNull private final Supplier<Date> dateSupplier;

  public String createFormattedNewDate() {
    Date date = dateSupplier.get();
    synchronized (rfc2822) {
      return rfc2822.format(date);
    }
  }
}
