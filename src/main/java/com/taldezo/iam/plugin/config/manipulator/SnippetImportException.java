/*
 * Unchecked base type for snippet import errors, carrying only a message.
 */
package com.taldezo.iam.plugin.config.manipulator;

public class SnippetImportException extends RuntimeException {

  public SnippetImportException(final String message) {
    super(message);
  }
}
