/*
 * A mutable, name-only holder built for each configured location by getLocationsData.
 */
package com.taldezo.iam.admin.application.configuration.maintenancemessages;

import lombok.Data;

@Data
public class MaintenanceMessageLocationData {
  private String locationName;

  public MaintenanceMessageLocationData(String locationName) {
    this.locationName = locationName;
  }
}
