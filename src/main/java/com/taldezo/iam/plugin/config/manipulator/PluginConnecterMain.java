package com.taldezo.iam.plugin.config.manipulator;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.util.PluginConfigurationDictionaryUtils;
import com.taldezo.iam.system.config.ConfigFormat;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Connects two plugins with each other using the given parameters and output options.
 */
@SuppressFBWarnings({"DM_EXIT", "REC_CATCH_EXCEPTION"})
public final class PluginConnecterMain {

  private static final String COMMON_ENVIRONMENT_IDENTIFIER = "[SHARED]";
  private static final String ALL_ENVIRONMENTS_IDENTIFIER = "[ALL]";

  private PluginConnecterMain() {
    // Utility class
  }

  /**
   * Expected main arguments (11):<br>
   * <ol>
   * <li>connectMode: type of the conect. can be one of: plugin, to-map, to-list</li>
   * <li>configFile: config yaml file to modify</li>
   * <li>outputFile: name of the file the result is written to. When the empty string is passed as third argument,
   * the result is written back into the config file</li>
   * <li>sourceId: plugin which to connect.</li>
   * <li>destinationId: plugin to modify.</li>
   * <li>destinationProperty: plugin property which should receive the source plugin</li>
   * <li>environment: environment of the destination plugin property. Pass "[SHARED]" or the empty string to use the
   * shared environment</li>
   * <li>context: context of the destination plugin property. Pass empty string to use the default context.</li>
   * <li>mode: mode of list-modification. Valid values are: APPEND, INDEX, INSERT_BEFORE and INSERT_AFTER</li>
   * <li>listInputParameter: param for list modification. For APPEND: ignored.
   * For INDEX: the index to insert to. For INSERT_BEFORE and INSERT_AFTER: The id of the plugin where the source
   * plugin should be inserted.</li>
   * <li>mapKey: Key to use in connect-to-map modifications. Ignored in other connect modifications.</li>
   * </ol>
   */
  public static void main(final String... args) {
    // Exactly eleven positional arguments are required; unused ones must still be passed, as empty
    // strings.
    if (args.length != 11) {
      System.err.println(
        "expected arguments: connectMode, configFile, [outputFile], sourcePlugin, destinationPlugin, "
          + "destinationProperty, [environment], [context], [listInsertionMode], [listInsertionArgument], [mapKey]");
      System.exit(1);
      return;
    }

    final String connectMode = args[0];
    final Path configFile = Path.of(args[1]);
    final Optional<Path> outputFile = args[2].isBlank() ? Optional.empty() : Optional.of(Path.of(args[2]));

    final String sourcePlugin = args[3];
    final String destinationPlugin = args[4];
    final String destinationProperty = args[5];
    // Resolved before the try block, so "[ALL]" throws IllegalStateException here, not inside the
    // catch.
    final ConfigurationEnvironment environment = evaluateConfigurationEnvironment(args[6]);
    // A blank context selects the default context.
    final ConfigurationContext context = args[7].isBlank() ?
      ConfigurationContext.defaultContext() :
      ConfigurationContext.configurationContext(args[7]);

    // Both list arguments are read for every mode but used only by to-list.
    final String listInsertionMode = args[8];
    final String listInsertionArgument = args[9];

    // Used only by to-map.
    final String mapKey = args[10];

    try {
      final ConfigManipulationService service = new ConfigManipulationService(configFile);
      final ConnectInfo connectInfo = new ConnectInfo(sourcePlugin, destinationPlugin, destinationProperty,
        environment, context);

      // Each branch returns the modified dictionary; an unknown mode throws inside the try and
      // ends with "Error:" and exit code 1.
      final PluginConfigurationDictionary result = switch (connectMode) {
        case "plugin" -> service.connect(connectInfo);
        case "to-map" -> service.connectToMap(connectInfo, mapKey);
        case "to-list" -> switch (listInsertionMode) {
          case "APPEND" -> service.appendToList(connectInfo);
          // A non-numeric index throws NumberFormatException, which the catch below reports.
          case "INDEX" -> service.insertAtIndex(connectInfo, Integer.parseInt(listInsertionArgument));
          case "INSERT_BEFORE" -> service.insertBefore(connectInfo, listInsertionArgument);
          case "INSERT_AFTER" -> service.insertAfter(connectInfo, listInsertionArgument);
          default -> throw new IllegalArgumentException("Connect to-list mode not implemented: " + listInsertionMode);
        };
        default -> throw new IllegalArgumentException("Connect mode not implemented: " + connectMode);
      };

      // Reached only when the connect succeeded; otherwise no file is written.
      PluginConfigurationDictionaryUtils.atomicWriteDictionaryToFile(result,
        ConfigFormat.YAML_FORMAT, outputFile.orElse(configFile));

      System.out.println("Successfully connected the specified plugins");
    } catch (final Exception e) {
      System.err.println("Error: " + e.getMessage());
      System.exit(1);
    }
  }

  // "[SHARED]" or blank gives the common environment, "[ALL]" is rejected, and any other value
  // names an environment.
  private static ConfigurationEnvironment evaluateConfigurationEnvironment(final String environment) {
    return switch (environment) {
      case ALL_ENVIRONMENTS_IDENTIFIER -> throw new IllegalStateException(
        "[ALL] environment identifier not implemented");
      case COMMON_ENVIRONMENT_IDENTIFIER -> ConfigurationEnvironment.common();
      default -> environment.isBlank() ?
        ConfigurationEnvironment.common() :
        ConfigurationEnvironment.configurationEnvironment(environment);
    };
  }
}
