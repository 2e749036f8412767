/*
 * Holds one location filter entry for the maintenance-message module. It has a required string to
 * compare against a message location and an optional flag, defaulting to false, that chooses
 * substring instead of whole-string comparison. Lombok supplies getters, a builder and both
 * constructors.
 */
package com.taldezo.iam.flow.api.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@Plugin(description = "Location filter which is matched against the locations of the maintenance messages.")
@NoArgsConstructor
@AllArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "MaintenanceMessages")
public class LocationFilterConfig {

    @StringProperty(description = "The filter to match against the location of maintenance messages.", optional = false)
    private String locationToBeMatched;

    /**
     * Equals the field name locationToBeMatched exactly, so renaming the field means changing this
     * string too to keep the two in step.
     */
    public static final String LOCATION_TO_BE_MATCHED_KEY = "locationToBeMatched";

    @BooleanProperty(defaultValue = "false",
            description = "If this flag is enabled the location only needs to contain the location to be matched as"
                    + " a substring to match. If this flag is not enabled exact matching is done and the full strings"
                    + " will be compared.",
            displayName = "Substring Matching", optional = true)
    private boolean subStringOnly;

}
