package com.taldezo.iam.plugin.config.manipulator;

/**
 * Marks a failed single modification as one that may be skipped.
 */
public class SkippableConfigManipulationException extends ConfigManipulationException {

  /**
   * Only the type differs from its parent; it signals that skipping this modification is allowed.
   */
  public SkippableConfigManipulationException(final String message) {
    super(message);
  }
}
