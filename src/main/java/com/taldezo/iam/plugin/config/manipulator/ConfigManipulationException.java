/*
 * Unchecked exception that carries only a message and is raised when a configuration change fails.
 */
package com.taldezo.iam.plugin.config.manipulator;

public class ConfigManipulationException extends RuntimeException {

  public ConfigManipulationException(final String message) {
    super(message);
  }
}
