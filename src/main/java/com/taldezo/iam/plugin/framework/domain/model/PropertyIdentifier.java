/*
 * Identifies a property by its name, environment and context. @Value makes all three fields
 * private and final and generates equals and hashCode over them, so instances can serve as keys.
 * Instances are created only through by().
 */
package com.taldezo.iam.plugin.framework.domain.model;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class PropertyIdentifier {
  String name;
  ConfigurationEnvironment environment;
  ConfigurationContext context;

  public static PropertyIdentifier by(String name, ConfigurationEnvironment environment, ConfigurationContext context) {
    return new PropertyIdentifier(name, environment, context);
  }
}
