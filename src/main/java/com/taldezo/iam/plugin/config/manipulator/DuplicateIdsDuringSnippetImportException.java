/*
 * Signals IDs that are present both in an imported snippet and in the target configuration. The
 * caller supplies the advice text.
 */
package com.taldezo.iam.plugin.config.manipulator;

import java.util.Set;

public class DuplicateIdsDuringSnippetImportException extends DuplicatesDuringSnippetImportException {

  public DuplicateIdsDuringSnippetImportException(final Set<String> duplicates, final String advice) {
    super("Duplicate ID(s) found in snippet and target config", duplicates, advice);
  }
}
