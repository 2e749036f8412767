/*
 * Holds one exchange token's expiry time, token URI, universal link and QR code content, and
 * converts it to and from MapifiedValues. mapify writes the four fields under the fixed keys
 * below, passing the Instant through MapificationUtils.mapifyInstant. demapify reads the same keys
 * back, so a round trip restores an equal object only while both methods use the same constants.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.qrcode;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
@Getter
@ToString
@EqualsAndHashCode
public final class Airlock2FAExchangeTokenData implements Mapifiable {

  /**
   * Renaming any key stops demapify from finding values mapified under the old name.
   */
  private static final String EXPIRY_TIME_KEY = "expiryTime";
  private static final String TOKEN_URI_KEY = "tokenUri";
  private static final String UNIVERSAL_LINK_KEY = "universalLink";
  private static final String QR_CODE_CONTENT_KEY = "qrCodeContent";

  /**
   * None of these fields is null-checked, so any of them may be null.
   */
  Instant expiryTime;
  String tokenUri;
  String universalLink;
  String qrCodeContent;

  public MapifiedValues mapify() {
    return MapifiedValuesBuilder.mapifiedValues()
        .put(EXPIRY_TIME_KEY, MapificationUtils.mapifyInstant(expiryTime))
        .put(TOKEN_URI_KEY, tokenUri)
        .put(UNIVERSAL_LINK_KEY, universalLink)
        .put(QR_CODE_CONTENT_KEY, qrCodeContent)
        .build();
  }

  public static Airlock2FAExchangeTokenData demapify(final MapifiedValues values) {
    // Arguments follow field declaration order, which is the order @AllArgsConstructor expects;
    // the three strings are cast directly, so a non-String value under their keys throws
    // ClassCastException.
    return new Airlock2FAExchangeTokenData(
        values.demapifyValue(EXPIRY_TIME_KEY, MapificationUtils::demapifyInstant),
        (String) values.get(TOKEN_URI_KEY),
        (String) values.get(UNIVERSAL_LINK_KEY),
        (String) values.get(QR_CODE_CONTENT_KEY));
  }
}
