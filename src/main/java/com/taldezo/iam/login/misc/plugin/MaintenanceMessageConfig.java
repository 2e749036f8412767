package com.taldezo.iam.login.misc.plugin;

import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessageService;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Configuration of maintenance messages. If a maintenance message is valid and it indicates that the system is not available, the
 * system-not-available page is displayed instead of the requested page and the Airlock session is terminated.
 * </p>
 */
@Plugin(displayName = "Maintenance Message Settings",
    description = "Configuration of maintenance messages. If a maintenance message is valid and it indicates that the system is not "
                  + "available, the system-not-available page is displayed instead of the requested page and the Airlock session "
                  + "is terminated.")
@Groups(

    groupSequence = {
        "Basic Settings",
        "Advanced Settings"},

    openGroups = {
        "Basic Settings",
        "Advanced Settings"})
@NoArgsConstructor
public class MaintenanceMessageConfig {

  // One or more word characters: "title" passes, while "foot-er" and "" fail.
  private static final String LOCATION_PATTERN = "\\w+";

  @PluginProperty(optional = false, description = "The maintenance message service plugin.")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private MaintenanceMessageService messageService;

  // Entries are unique and must match LOCATION_PATTERN, so none of them can be null or clash with
  // the default location.
  @StringListProperty(optional = true,
                      unique = true,
                      description = "<p>This property specifies all available locations used to display / retrieve "
                                    + "maintenance messages. When defined, these identifiers are used to retrieve the messages for "
                                    + "the corresponding locations from the session bean. If this property is left empty, the "
                                    + "default location (null) is used.</p>"
                                    + "<p><b>Note:</b> In order to manage the maintenance messages in the Adminapp, make sure to "
                                    + "configure the same locations in the Adminapp's maintenance message settings.</p>",
                      exampleElements = {"title", "detail", "footer"},
                      validationRegex = LOCATION_PATTERN)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private List<String> locations;

  public static final String LOCATIONS_KEY = "locations";

  // Null until prependDefaultLocation runs; getLocations returns this list, not the configured
  // one.
  private List<String> processedLocations;

  /**
   * @param messageService the message service which grabs the messages
   * @param locations the configured locations; the default location is prepended to them on config activation
   */
  @Builder
  public MaintenanceMessageConfig(MaintenanceMessageService messageService, List<String> locations) {
    super();
    this.messageService = messageService;
    this.locations = locations;
  }

  /**
   * @return the maintenance message service
   */
  public MaintenanceMessageService getMessageService() {
    return messageService;
  }

  /**
   * @return the locations where maintenance messages are placed and they can be retrieved from
   */
  public List<String> getLocations() {
    // After activation the first element is always null, for the default location, followed by the
    // configured locations.
    return processedLocations;
  }

  // Example: ["title", "detail"] becomes [null, "title", "detail"], and an empty list becomes
  // [null].
  @AfterConfigActivation
  void prependDefaultLocation() {
    // An ArrayList is used because it can hold the null element for the default location.
    List<String> newList = new ArrayList<>();
    newList.add(null);
    newList.addAll(locations);
    processedLocations = newList;
  }

}
