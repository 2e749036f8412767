package com.taldezo.iam.plugin.config.manipulator;

/**
 * Marks a failed single modification as one that must not be skipped.
 */
public class UnskippableConfigManipulationException extends ConfigManipulationException {

  /**
   * Only the type differs from its skippable sibling; callers branch on which one was thrown.
   */
  public UnskippableConfigManipulationException(final String message) {
    super(message);
  }
}
