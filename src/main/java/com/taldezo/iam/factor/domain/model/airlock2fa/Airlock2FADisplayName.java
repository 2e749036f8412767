/*
 * Holds a display name that has passed validation and gives subclasses a way to make arbitrary
 * input pass. The constructor runs isValid and throws on any refused string. isValid refuses null,
 * blank, or over 50 characters, and any character that is not a space character, letter or digit,
 * punctuation, or one of = @ # $ +. formatDisplayName truncates to 50 characters and swaps each
 * refused character for an underscore. Equality and hashing use only the stored value.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public abstract class Airlock2FADisplayName {

  private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FADisplayName.class);

  /**
   * Maps every refused character to '_', one for one, so formatting never changes the length after
   * truncation.
   */
  private static final UnaryOperator<Character> LENGTH_PRESERVING_INVALID_CHARACTER_REPLACEMENT_STRATEGY = c -> '_';

  public static final int MAX_DISPLAY_NAME_LENGTH = 50;

  private static final Pattern PUNCTUATION_PATTERN = Pattern.compile("\\p{IsPunct}");

  private static final Pattern ALLOWED_SPECIAL_CHARACTERS_PATTERN = Pattern.compile("[=@#$+]");

  @Getter private final String value;

  protected Airlock2FADisplayName(String value) {
    if (!isValid(value)) {
      // Only the debug log carries the rejected input; the exception message stays generic.
      LOG.debug("Invalid display name: " + value);
      throw new IllegalArgumentException("Invalid display name");
    }

    this.value = value;
  }

  /**
   * The cheap checks run first, so a 51-letter string returns false without any per-character
   * test.
   */
  public static boolean isValid(String displayName) {
    if (displayName == null) {
      return false;
    }
    if (displayName.isBlank()) {
      return false;
    }
    if (displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
      return false;
    }

    // Walks UTF-16 code units, so a character outside the Basic Multilingual Plane is judged by
    // its two surrogate halves separately.
    for (int i = 0; i < displayName.length(); i++) {
      if (!isValidCharacter(displayName.charAt(i))) {
        return false;
      }
    }

    return true;
  }

  private static boolean isValidCharacter(char character) {
    return Character.isSpaceChar(character)
        || Character.isLetterOrDigit(character)
        || isPunctuationCharacter(character)
        || isAllowedSpecialCharacter(character);
  }

  private static boolean isPunctuationCharacter(char character) {
    return PUNCTUATION_PATTERN.matcher(String.valueOf(character)).matches();
  }

  private static boolean isAllowedSpecialCharacter(char character) {
    return ALLOWED_SPECIAL_CHARACTERS_PATTERN.matcher(String.valueOf(character)).matches();
  }

  /**
   * Example: "Ab\tc" keeps its length and becomes "Ab_c", because a tab is not a space character,
   * letter, punctuation or allowed symbol. A blank input stays blank here and is still refused by
   * the constructor.
   */
  protected static String formatDisplayName(String providedDisplayName) {
    String truncatedDisplayName =
        StringUtils.truncate(providedDisplayName, MAX_DISPLAY_NAME_LENGTH);

    return replaceInvalidCharacters(truncatedDisplayName);
  }

  private static String replaceInvalidCharacters(String truncatedDisplayName) {
    char[] characters = truncatedDisplayName.toCharArray();
    for (int i = 0; i < characters.length; i++) {
      if (!isValidCharacter(characters[i])) {
        characters[i] = LENGTH_PRESERVING_INVALID_CHARACTER_REPLACEMENT_STRATEGY.apply(characters[i]);
      }
    }

    return String.valueOf(characters);
  }

  @Override
  public String toString() {
    return value;
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  // @formatter:off
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof Airlock2FADisplayName)) return false;
    final Airlock2FADisplayName other = (Airlock2FADisplayName) o;
    // canEqual lets a subclass that overrides it refuse equality with instances of other
    // subclasses.
    if (!other.canEqual(this)) return false;
    final Object this$value = this.value;
    final Object other$value = other.value;
    if (this$value == null ? other$value != null : !this$value.equals(other$value)) return false;
    return true;
  }

  @SuppressFBWarnings(justification = "generated code")
  protected boolean canEqual(final Object other) {
    return other instanceof Airlock2FADisplayName;
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $value = this.value;
    result = result * PRIME + ($value == null ? 43 : $value.hashCode());
    return result;
  }
  // @formatter:on
}
