/*
 * Describes one attribute to request from the credential holder, pairing its schema name with an
 * optional lookup key.
 */
package com.taldezo.iam.ssi.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "SSI Attribute", description = "Represents an attribute to be requested from the user.")
public final class SsiAttributeConfig {

  /**
   * Required and not marked nullable, unlike providerKey.
   */
  @StringProperty(description = "Name of the attribute as it appears in the schema.", optional = false,
    exampleValues = {"firstName"}
  )
  private String name;

  /**
   * Nullable and marked optional, so code that reads it must handle null; the description gives
   * the attribute name as the fallback key.
   */
  @StringProperty(description = "The key which can be used for obtaining the attribute value from the SSI Verification " +
    "Data Provider. If omitted, the attribute name will be used as the key.", optional = true, exampleValues =
    {"givenName"}
  )
  @Nullable
  private String providerKey;
}
