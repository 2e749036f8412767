/*
 * Groups the UI settings for maintenance messages into two named sections: a list of location
 * filters under Basic Settings and a first-page-only flag under the flow section. The group names
 * in the class-level @Groups must equal those in each @GroupProperty. Lombok generates getters, a
 * builder and both constructors.
 */
package com.taldezo.iam.flow.api.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Getter
@Builder
@Plugin(description = "UI-specific maintenance message settings. These settings are not relevant when the system is"
        + " not available. If the system is not available a separate page is displayed.",
        displayName = "Maintenance Message UI Settings")
@Groups(openGroups = {"Basic Settings", MaintenanceMessageUiSettings.FLOW_SETTINGS},
        groupSequence = {"Basic Settings", MaintenanceMessageUiSettings.FLOW_SETTINGS})
@NoArgsConstructor
@AllArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "MaintenanceMessages")
public class MaintenanceMessageUiSettings {

    // Package-private compile-time constant so it can appear inside this class's annotations;
    // "Basic Settings" has no constant and is repeated as a literal that must stay spelled the
    // same everywhere.
    static final String FLOW_SETTINGS = "Flow-specific Settings";

    // With @Singular the builder offers locationFilter(one) and locationFilters(collection), which
    // both append, plus clearLocationFilters. build() yields an unmodifiable list that is empty
    // when nothing was added, whereas the no-argument constructor leaves the field null.
    @PluginListProperty(optional = true,
            description = "The location filter for which maintenance messages should be displayed."
                    + " Only maintenance message items whose location property is matched by at least "
                    + "one of the filters will be displayed if the corresponding locations are also configured at "
                    + "REST API Configuration > Maintenance Message Settings. If the location functionality is not "
                    + "used, this property should be empty. More information about filtering can be found in the "
                    + "Loginapp REST API documentation.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Singular
    private List<LocationFilterConfig> locationFilters;

    public static final String LOCATION_FILTER_KEY = "locationFilters";

    @BooleanProperty(defaultValue = "true", optional = true, displayName = "Display on first page only",
            description = "If this flag is enabled the maintenance message is only displayed on the first page of "
                    + "the flow. The property has no effect on pages that do not belong to a specific flow.")
    @GroupProperty(groupIdentifier = FLOW_SETTINGS)
    private boolean firstPageOnly;

}
