/*
 * Enum of token alphabets. Alphabet repeats the constant names for configuration, and both
 * getFromName overloads resolve through valueOf. Because of that, the constant names of the two
 * enums must stay identical.
 */
package com.taldezo.iam.core.misc.tanserver.core;

/**
 * The alphabet of which the tokens of a token list are composed.
 */
public enum TokenType {

  /** Digits only. */
  DIGITS("0123456789"),
  /** Digits and capital letters. */
  DIGITS_CAPITAL_LETTERS("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"),
  /** Digits, capital and small letters. */
  DIGITS_LETTERS("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");

  /**
   * The alphabet as offered in the configuration; each value names the token type of the same name.
   */
  public enum Alphabet {
    DIGITS, DIGITS_CAPITAL_LETTERS, DIGITS_LETTERS
  }

  private final String validCharacters;

  TokenType(String validCharacters) {
    this.validCharacters = validCharacters;
  }

  /**
   * @return the characters a token of this type is composed of (a copy).
   */
  public char[] getValidCharacters() {
    // toCharArray returns a new array on every call. DIGITS gives 10 characters,
    // DIGITS_CAPITAL_LETTERS 36 and DIGITS_LETTERS 62.
    return validCharacters.toCharArray();
  }

  /**
   * @param name the name of a token type, e.g. "DIGITS"
   * @return the token type
   * @throws IllegalArgumentException if there is no such type
   */
  public static TokenType getFromName(String name) {
    // valueOf is case sensitive, so "digits" throws IllegalArgumentException; null throws
    // NullPointerException.
    return valueOf(name);
  }

  /**
   * @param alphabet the configured alphabet
   * @return the token type of the same name
   */
  public static TokenType getFromName(Alphabet alphabet) {
    // Throws IllegalArgumentException if an Alphabet constant has no TokenType of the same name.
    return valueOf(alphabet.name());
  }
}
