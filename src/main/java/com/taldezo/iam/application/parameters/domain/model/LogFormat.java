/*
 * Names two log formats, each tied to a lowercase identifier string, and turns such a string back
 * into its constant through parseLogFormat.
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.RequiredArgsConstructor;

import java.util.Arrays;

@Getter
@Accessors(fluent = false)
@RequiredArgsConstructor
public enum LogFormat {
  SIMPLE("simple"),
  STRUCTURED("structured");

  private final String identifier;

  /**
   * Matches the identifier exactly and case-sensitively. Null or unknown input throws, e.g.
   * "Simple" fails.
   */
  public static LogFormat parseLogFormat(String format) {
    if (format == null) {
      throw new IllegalStateException("Webserver log format type not specified.");
    }
    // Scans the constants in declaration order; since the identifiers are distinct, at most one
    // matches, and no match throws with the given text.
    return Arrays.stream(LogFormat.values())
        .filter(env -> env.getIdentifier().equals(format))
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("Invalid format type provided: " + format));
  }

}
