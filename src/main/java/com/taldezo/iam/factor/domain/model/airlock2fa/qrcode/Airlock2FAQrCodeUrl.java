/*
 * Both constructors end in the URI one, which assigns the field and then checks the scheme,
 * throwing FailureException for any other.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.qrcode;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.net.URI;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/** URL of an Airlock 2FA QR code; only the schemes http, https and data are accepted. */
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Getter
public final class Airlock2FAQrCodeUrl {

  URI url;

  /**
   * URI.create throws IllegalArgumentException for a string that is not a valid URI, before any
   * scheme check.
   */
  public Airlock2FAQrCodeUrl(final String url) {
    this(URI.create(url));
  }

  public Airlock2FAQrCodeUrl(final URI url) {
    this.url = url;
    // Matching is case-sensitive, so "HTTPS" is rejected; a URI with no scheme gives null here,
    // and switching on null throws NullPointerException.
    switch (url.getScheme()) {
      case "http", "https", "data" -> {}
      default -> throw new FailureException("Invalid QR code URI scheme: " + url.getScheme());
    }
  }

  @Override
  public String toString() {
    return url.toString();
  }

}
