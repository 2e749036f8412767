/*
 * Defines a single maintenance message location as a nested plugin configuration that holds only a
 * required name. The name is checked against a word-character pattern. The parent configuration's
 * validator looks it up by its field-name constant to make sure each name is unique.
 */
package com.taldezo.iam.admin.application.configuration.maintenancemessages;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Configuration of a maintenance message location.", displayName="Location")
public final class MaintenanceMessageLocation {

  /**
   * Passed as the validationRegex of the location name property.
   */
  private static final String LOCATION_PATTERN = "\\w+"; // matches alphanumeric characters and underscore(_)

  @StringProperty(description = "<p>The name of this location displayed in the maintenance message editor"
      + " of the Adminapp.</p><p><b>Note</b>: In order for the Loginapp to be able to retrieve"
      + " the messages for the different locations, the same 'Location Name' also has to be configured"
      + " in the Loginapp's maintenance message settings.</p>", exampleValues = {"bottom", "left", "right"},
  optional = false, validationRegex = LOCATION_PATTERN)
  private String locationName;

  /**
   * Must equal the field name, because the parent validator reads each location's name through
   * this key.
   */
  public static final String LOCATION_NAME_FIELD = "locationName";
}
