/*
 * Immutable value object with only the all-arguments constructor from @Value. Both lists must
 * therefore be supplied at creation and cannot be replaced afterwards.
 */
package com.taldezo.iam.admin.application.service.settings;

import com.taldezo.iam.admin.application.configuration.maintenancemessages.MaintenanceMessageLocationData;

import lombok.Value;

import java.util.List;

/**
 * Settings of the maintenance message pages: where messages can be shown and in which languages
 * they can be written, both in configured order.
 */
@Value
public class MaintenanceMessageSettings implements Settings {

    List<MaintenanceMessageLocationData> locations;
    List<String> languages;
}
