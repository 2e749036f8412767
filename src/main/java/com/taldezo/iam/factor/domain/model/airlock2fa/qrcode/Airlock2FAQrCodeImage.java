/*
 * Wraps a base64 PNG payload kept without the data URI prefix, and converts it to a data URI, back
 * from one, or to a BufferedImage through ImageUtils.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.qrcode;

import com.taldezo.iam.core.misc.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.net.URI;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.Strings;

/** airlock 2FA image represented as base64 encoded string (without "data:image/png;base64,"). */
@ToString
@EqualsAndHashCode
@Getter
@RequiredArgsConstructor
public final class Airlock2FAQrCodeImage {

  public static final String PREFIX = "data:image/png;base64,";

  @NonNull private final String encodedImage;

  public URI toDataUri() {
    return URI.create(PREFIX + encodedImage);
  }

  public static Airlock2FAQrCodeImage ofDataUri(final URI dataUri) {
    return ofDataUri(dataUri.toString());
  }

  public static Airlock2FAQrCodeImage ofDataUri(final String dataUri) {
    // The prefix is removed only when present and matched case-sensitively, so
    // "data:image/png;base64,AAA" yields "AAA" while "AAA" stays "AAA".
    return new Airlock2FAQrCodeImage(Strings.CS.removeStart(dataUri, PREFIX));
  }

  public BufferedImage asBufferedImage() {
    return ImageUtils.stringToImage(encodedImage);
  }
}
