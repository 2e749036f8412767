/*
 * Builds the origin string for an Android application from its APK key hash. The hash is checked
 * against a fixed format first, and the constructor throws instead of forming an origin from a
 * malformed hash.
 */
package com.taldezo.iam.factor.domain.model.fido;

import static lombok.AccessLevel.PRIVATE;

import java.util.regex.Pattern;

import lombok.Value;
import lombok.experimental.FieldDefaults;

/**
 * Origin of a FIDO credential that represents an Android application, identified by its APK key hash.
 */
@Value
@FieldDefaults(makeFinal = true, level = PRIVATE)
public class FidoAndroidApkKeyHashOrigin implements FidoOrigin {

  /**
   * Exactly 43 characters, each a letter, digit, underscore or hyphen.
   */
  private static final Pattern HASH_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{43}$");

  String origin;

  public FidoAndroidApkKeyHashOrigin(String apkKeyHash) {
    if (!isValidAndroidApkKeyHash(apkKeyHash)) {
      throw new IllegalArgumentException(String.format("Invalid android apk hash key format. Should match pattern='%s'", HASH_PATTERN));
    }
    // For a valid hash h, the stored origin is android:apk-key-hash:h.
    origin = "android:apk-key-hash:" + apkKeyHash;
  }

  public static boolean isValidAndroidApkKeyHash(String apkKeyHash) {
    return HASH_PATTERN.matcher(apkKeyHash).matches();
  }
}
