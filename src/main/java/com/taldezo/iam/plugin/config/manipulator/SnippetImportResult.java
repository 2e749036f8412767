/*
 * Pairs the configuration dictionary produced by a snippet import with the outcome of each
 * modification, and counts those outcomes by status.
 */
package com.taldezo.iam.plugin.config.manipulator;

import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;

import java.util.List;
import java.util.function.Function;

public record SnippetImportResult(
  PluginConfigurationDictionary dictionary,
  List<ModificationResult> modificationResults
) {

  public int getValidModificationsCount() {
    return getNumberOfResultsMatching(ModificationResult::isValid);
  }

  public int getSkippedModificationCount() {
    return getNumberOfResultsMatching(ModificationResult::isSkipped);
  }

  public int getFailureModificationCount() {
    return getNumberOfResultsMatching(ModificationResult::isFailed);
  }

  /**
   * A single FAILED result is enough to make this true.
   */
  public boolean hasFailures() {
    return getFailureModificationCount() > 0;
  }

  public boolean hasSkipped() {
    return getSkippedModificationCount() > 0;
  }

  /**
   * This only checks that the list is non-empty, so it is true even when every result is SKIPPED.
   */
  public boolean hasModificationResults() {
    return !modificationResults.isEmpty();
  }

  /**
   * Every count rescans the whole list, and the long count from the stream is cast to int.
   */
  private int getNumberOfResultsMatching(final Function<ModificationResult, Boolean> statusPredicate) {
    return (int) modificationResults.stream().filter(statusPredicate::apply).count();
  }
}
