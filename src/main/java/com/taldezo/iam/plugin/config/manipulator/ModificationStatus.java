/*
 * The three outcomes a single modification can have. Each carries a capitalised id, exposed
 * through the getter that Lombok generates.
 */
package com.taldezo.iam.plugin.config.manipulator;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public enum ModificationStatus {

  VALID("Valid"),
  SKIPPED("Skipped"),
  FAILED("Failed");

  String id;
}
