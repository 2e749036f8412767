/*
 * Outcome of one modification: its status, an identifier naming it and a message. Each of the
 * three predicates tests for exactly one status.
 */
package com.taldezo.iam.plugin.config.manipulator;

public record ModificationResult(
  ModificationStatus status,
  String identifier,
  String message
) {

  public boolean isFailed() {
    return status == ModificationStatus.FAILED;
  }

  public boolean isSkipped() {
    return status == ModificationStatus.SKIPPED;
  }

  public boolean isValid() {
    return status == ModificationStatus.VALID;
  }
}
