/*
 * Describes the admin-side maintenance message configuration, which the plugin framework fills
 * from the annotated fields: a required persister, at least one language, paging and menu
 * settings, and a list of location sub-configurations. The static validator is found through its
 * annotation and is called with the raw PluginConfiguration rather than a bound instance. It reads
 * each location's effective name through the value readers and rejects the whole configuration
 * when any name repeats. Once the configuration is bound, getLocationNames and getLocationsData
 * turn the location list into plain names or data objects, keeping the configured order.
 */
package com.taldezo.iam.admin.application.configuration.maintenancemessages;

import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessagePersister;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.ListUtils;

/**
 * The configuration of the maintenance message facility.
 * <br>The maintenance message feature provides maintenance messages for the loginapp.
 * <br>One or more maintenance messages can be displayed on the loginapp (e.g. at the bottom of the page).
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Configuration of the maintenance messages facility.")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings" }, openGroups = "Basic Settings")
public class MaintenanceMessageConfiguration {

  // Optional and true by default, so the menu item is shown unless this is explicitly set to
  // false.
  @BooleanProperty(description = "Set to false to disable the navigation item for the maintenance messages facility.", optional = true,
      defaultValue = "true")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private boolean enableMenuItem;

  // Page size for the message list; the framework limits it to 1 to 1000 and uses 50 when it is
  // not set.
  @IntegerProperty(description = "Maximum number of messages per page to display on the maintenance messages list page.",
      optional = true, defaultValue = 50, minValue = 1, maxValue = 1000, exampleValues = { 10, 25, 50, 100 })
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private int messagesPerPage;

  // Required plugin through which messages are loaded and stored.
  @PluginProperty(description = "The persister plugin used to load and store maintenance message (e.g. from/to a database or directory.",
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private MaintenanceMessagePersister persister;

  // At least one language code is required; messages can be configured per listed language.
  @StringListProperty(description = "List of valid languages. System messages can be configured for each defined language.<br/>Use the ISO-2-letter language code.", exampleElements = { "de", "en", "fr", "it" },
      minElements = 1, optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private List<String> languages;

  // Optional, but when it is set it must hold at least one location; each name must be unique,
  // which the validator below enforces.
  @PluginListProperty(description = "<p>Multiple locations on the login page can be defined for separate maintenance messages. "
      + "<p>The here configured locations are selectable in the maintenance "
      + "message editor in the Adminapp. ", optional = true, minElements = 1)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private List<MaintenanceMessageLocation> locations;

  // Must match the field name, because the validator reads the location list under this key and
  // reports violations against it.
  public static final String LOCATIONS_FIELD = "locations";

  /**
   * Validates that the configured location names are unique.
   *
   * @param config             the plugin's configuration
   * @param internalEnv        internal data environment
   * @param configCtxt         configuration context
   * @param validationEnv      validation environment
   *
   * @throws ConfigurationException if a configuration error occurred.
   */
  @SuppressWarnings("unused") // used via reflection
  @ConfigurationValidator
  public static void validateThatLocationNamesAreUnique(PluginConfiguration config, ConfigurationEnvironment internalEnv,
      ConfigurationContext configCtxt, Environment validationEnv) throws ConfigurationException {

    // Names are collected in configured order so that duplicates can be found by comparing against
    // a distinct copy.
    List<String> locationNames = new ArrayList<>();
    List<PluginConfiguration> locations = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, LOCATIONS_FIELD, internalEnv, configCtxt);
    for (PluginConfiguration location : locations) {
      // Each location is read from its raw sub-configuration by the name key that
      // MaintenanceMessageLocation declares.
      locationNames.add(StringPropertyValueReader.effectiveStringConfigValue(location, MaintenanceMessageLocation.LOCATION_NAME_FIELD, internalEnv, configCtxt));
    }

    // distinct keeps the first occurrence of each name in order, so this list holds every name
    // exactly once.
    List<String> uniqueLocations = locationNames.stream().distinct().collect(Collectors.toList());
    // subtract removes one occurrence per element of the unique list, leaving only the extra
    // copies; for example, [a, b, a, a] minus [a, b] leaves [a, a].
    List<String> duplicates = ListUtils.subtract(locationNames, uniqueLocations);

    // An empty location list, or one with all names different, passes without error.
    if (!duplicates.isEmpty()) {
      // The violation is attached to the locations property, so it is reported on the location
      // list as a whole.
      throw new PropertyConstraintViolationException(LOCATIONS_FIELD, config, internalEnv, configCtxt, getDuplicatesMessage(duplicates));
    }
  }

  // Adds one line per extra copy, so a name that appears three times is listed twice.
  private static String getDuplicatesMessage(List<String> duplicates) {
    String message = "The 'Location Name' of all locations have to be unique.";
    for (String duplicate : duplicates) {
      message += "</br>Duplicated name: " + duplicate;
    }
    return message;
  }

  // Maps the bound locations to their names in configured order.
  public List<String> getLocationNames() {
    return getLocations().stream().map(MaintenanceMessageLocation::getLocationName).collect(Collectors.toList());
  }

  // Wraps each configured location name in a data object, one per location and in the same order.
  public List<MaintenanceMessageLocationData> getLocationsData() {
    List<MaintenanceMessageLocationData> locationData = new ArrayList<>();
    for (MaintenanceMessageLocation location : getLocations()) {
      locationData.add(new MaintenanceMessageLocationData(location.getLocationName()));
    }
    return locationData;
  }
}
