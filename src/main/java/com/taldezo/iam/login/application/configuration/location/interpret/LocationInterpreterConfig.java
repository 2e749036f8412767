package com.taldezo.iam.login.application.configuration.location.interpret;

import java.util.Optional;

/**
 * A {@link LocationInterpreterConfig} describes how a given URI, e.g. the location of a web resource,
 * can be transformed into a simple string value.
 */
public interface LocationInterpreterConfig {

  /**
   * Gets the value to be returned if the transformation leads to a veto.
   * @return The default value wrapped in an {@link Optional}, never {@code null}.
   */
  Optional<String> getDefaultValue();
}
