/*
 * Keeps a set of duplicate names together with a base message, and builds the exception text as
 * the base message, then the formatted duplicates, then the advice. The constructor uses the
 * one-line default style. The public format method can rebuild the text in another style from the
 * stored base message and set.
 */
package com.taldezo.iam.plugin.config.manipulator;

import com.taldezo.iam.base.misc.log.LogUtil;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DuplicatesDuringSnippetImportException extends SnippetImportException {

  /**
   * Sorts the names, log-safe quotes each one and joins them with ", " between a leading ": " and
   * a trailing ". ". For {"b", "a"}, the quoted a comes before the quoted b.
   */
  public static final Function<Set<String>, String> DEFAULT_FORMATTER =
      duplicates -> ": " + duplicates.stream().sorted().map(LogUtil::logSafeQuote).collect(Collectors.joining(", "))
          + ". ";
  /**
   * Puts the sorted, unquoted names one per line, with a blank line before and after them.
   */
  public static final Function<Set<String>, String> MULTILINE_FORMATTER =
      duplicates -> ":\n\n" + duplicates.stream().sorted().collect(Collectors.joining("\n")) + "\n\n";

  private final String baseErrorMessage;
  private final Set<String> duplicates;

  public DuplicatesDuringSnippetImportException(final String baseErrorMessage, final Set<String> duplicates,
      final String advice) {
    super(format(baseErrorMessage, duplicates, DEFAULT_FORMATTER, advice));
    this.baseErrorMessage = baseErrorMessage;
    this.duplicates = duplicates;
  }

  /**
   * Uses the advice passed here, not the advice that was given to the constructor.
   */
  public String format(final Function<Set<String>, String> duplicatesFormatter, final String advice) {
    return format(baseErrorMessage, duplicates, duplicatesFormatter, advice);
  }

  private static String format(final String baseErrorMessage, final Set<String> duplicates,
      final Function<Set<String>, String> duplicatesFormatter, final String advice) {
    return baseErrorMessage + duplicatesFormatter.apply(duplicates) + advice;
  }
}
