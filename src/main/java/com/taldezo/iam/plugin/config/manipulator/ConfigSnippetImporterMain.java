package com.taldezo.iam.plugin.config.manipulator;

import com.taldezo.iam.plugin.framework.misc.util.PluginConfigurationDictionaryUtils;
import com.taldezo.iam.system.config.ConfigFormat;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Imports a given configuration snippet into the given configuration.
 */
@SuppressFBWarnings("DM_EXIT")
public final class ConfigSnippetImporterMain {

  private ConfigSnippetImporterMain() {
    // Utility class
  }

  /**
   * Expected main arguments (5):
   * <ol>
   * <li>configFile: config yaml file to modify</li>
   * <li>configSnippet: config yaml snippet file, modifications are extracted from this file to modify the config</li>
   * <li>onDisplayNameConflict: fail or rename</li>
   * <li>idSuffix: optional suffix for the ids of the snippet, for example "-v2". Pass the empty string for no
   * suffix</li>
   * <li>outputFile: name of the file the result is written to. When the empty string is passed as fifth argument,
   * the result is written back into the config file</li>
   * </ol>
   */
  public static void main(final String... args) {
    // All five arguments are positional and must be present, so the count is exact; optional ones
    // are passed as empty strings.
    if (args.length != 5) {
      System.err.println(
        "expected arguments: configFile, configSnippet, onDisplayNameConflict, [idSuffix], [outputFile]");
      System.exit(1);
      return;
    }

    final Path configFile = Path.of(args[0]);
    final Path configSnippet = Path.of(args[1]);
    // An unknown value throws IllegalArgumentException here, outside the try block below.
    final OnDisplayNameConflict onDisplayNameConflict = OnDisplayNameConflict.fromCliValue(args[2]);
    // Blank counts as absent, not just empty: an argument of " " yields no suffix.
    final Optional<String> idSuffix = args[3].isBlank() ? Optional.empty() : Optional.of(args[3]);
    final Optional<Path> outputFile = args[4].isBlank() ? Optional.empty() : Optional.of(Path.of(args[4]));

    try {
      final ConfigManipulationService service = new ConfigManipulationService(configFile);
      final SnippetImportResult result = service.importConfigurationSnippet(configSnippet,
        onDisplayNameConflict, idSuffix);

      // Nothing is written when any modification failed, so the input file is left as it was.
      if (result.hasFailures()) {
        printFailureResult(result);
        System.exit(1);
        return;
      }

      // With no output file given, the result replaces the config file itself.
      PluginConfigurationDictionaryUtils.atomicWriteDictionaryToFile(result.dictionary(),
        ConfigFormat.YAML_FORMAT, outputFile.orElse(configFile));
      printSuccessResult(result);
    } catch (final Exception e) {
      System.err.println("Error: " + e.getMessage());
      System.exit(1);
    }
  }

  /**
   * The failure summary and every per-modification line go to stderr.
   */
  private static void printFailureResult(final SnippetImportResult result) {
    System.err.printf(
      "Snippet import aborted due to failures while applying modifications. All changes have been rolled back. Summary: "
        + "VALID=%d SKIPPED=%s FAILED=%d%n",
      result.getValidModificationsCount(), result.getSkippedModificationCount(), result.getFailureModificationCount());
    printSnippetImportModificationResults(result, System.err::println);
  }

  private static void printSnippetImportModificationResults(final SnippetImportResult result,
    final Consumer<String> outputStream) {
    result.modificationResults()
      .forEach(modificationResult -> outputStream.accept(formatModificationResult(modificationResult)));
  }

  private static String formatModificationResult(final ModificationResult modificationResult) {
    return "%s: %s - %s".formatted(modificationResult.status().name(), modificationResult.identifier(),
      modificationResult.message());
  }

  private static void printSuccessResult(final SnippetImportResult result) {
    // An import without per-modification results prints only the short message, with no summary.
    if (!result.hasModificationResults()) {
      System.out.println("Snippet import completed successfully.");
      return;
    }
    System.out.printf(
      "Snippet import completed successfully including modifications. Summary: VALID=%d SKIPPED=%s%n",
      result.getValidModificationsCount(),
      result.getSkippedModificationCount());
    printSnippetImportModificationResults(result, System.out::println);
  }
}
