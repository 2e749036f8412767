/*
 * Signals display names that are present both in an imported snippet and in the target
 * configuration, under a fixed base message.
 */
package com.taldezo.iam.plugin.config.manipulator;

import java.util.Set;

public class DuplicateDisplayNamesDuringSnippetImportException extends DuplicatesDuringSnippetImportException {

  public DuplicateDisplayNamesDuringSnippetImportException(final Set<String> duplicates, final String advice) {
    super("Duplicate display name(s) found in snippet and target config", duplicates, advice);
  }
}
