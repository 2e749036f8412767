package com.taldezo.iam.ssi.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Mapping of a credential attribute (as named in the schema) to the key under which its value is found in the value
 * maps.
 */
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "SSI Attribute Mapping", description = "Specifies an attribute and its value to be issued in the credential.")
public final class SsiAttributeMapping {

  /**
   * Must match the attribute name in the credential schema.
   */
  @StringProperty(description = "The name of the attribute as defined in the schema.", optional = false)
  private String attributeName;

  /**
   * Key under which the value to issue is looked up in the value maps.
   */
  @StringProperty(description = "The key used to retrieve the attribute value from the value maps.", optional = false)
  private String valueMapKey;

}
