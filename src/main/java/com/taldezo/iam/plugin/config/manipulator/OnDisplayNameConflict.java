/*
 * Choice of how a display-name clash during snippet import is handled, parsed from its lowercase
 * command-line spelling.
 */
package com.taldezo.iam.plugin.config.manipulator;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Arrays;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public enum OnDisplayNameConflict {
  FAIL("fail"),
  RENAME("rename");

  String cliValue;

  /**
   * Matching is exact and case-sensitive, so "FAIL" throws IllegalArgumentException. A null
   * argument never matches either, so it ends in the same exception.
   */
  public static OnDisplayNameConflict fromCliValue(final String cliValue) {
    return Arrays.stream(OnDisplayNameConflict.values())
      .filter(value -> value.cliValue.equals(cliValue))
      .findFirst()
      .orElseThrow(() -> new IllegalArgumentException("Unknown value: " + cliValue));
  }
}
