/*
 * Converts maintenance message settings into a nested map under a single page settings key. The
 * location filters become a list of small maps, placed next to the first-page-only flag.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.flow.api.application.configuration.LocationFilterConfig;
import com.taldezo.iam.flow.api.application.configuration.MaintenanceMessageUiSettings;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Turns maintenance message UI settings into page settings, with which the UI fetches and filters
 * the maintenance messages.
 */
public final class MaintenanceMessageUiSettingsFactory {

    static final String MAINTENANCE_MESSAGES_KEY = "maintenanceMessages";

    private MaintenanceMessageUiSettingsFactory() {
    }

    public static Map<String, Object> toUiSettings(MaintenanceMessageUiSettings settings) {
        // A null filter list is treated as empty. Map.of rejects null values, so a null location
        // to be matched throws NullPointerException.
        List<Map<String, Object>> filters = Optional.ofNullable(settings.getLocationFilters()).orElse(List.of()).stream()
                .map(MaintenanceMessageUiSettingsFactory::toUiSettings)
                .toList();
        // Example: one filter on "/login" with subStringOnly true gives maintenanceMessages →
        // {location filter key → [{location key → "/login", subStringOnly → true}], firstPageOnly
        // → the flag}.
        return Map.of(MAINTENANCE_MESSAGES_KEY, Map.of(
                MaintenanceMessageUiSettings.LOCATION_FILTER_KEY, filters,
                "firstPageOnly", settings.isFirstPageOnly()));
    }

    private static Map<String, Object> toUiSettings(LocationFilterConfig filter) {
        return Map.of(
                LocationFilterConfig.LOCATION_TO_BE_MATCHED_KEY, filter.getLocationToBeMatched(),
                "subStringOnly", filter.isSubStringOnly());
    }
}
