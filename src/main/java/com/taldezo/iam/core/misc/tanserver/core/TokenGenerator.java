package com.taldezo.iam.core.misc.tanserver.core;

import com.taldezo.iam.core.misc.tanserver.core.impl.TokenImpl;

import java.security.SecureRandom;

/**
 * Generates one single password given a <tt>TokenType</tt> and the length of the password. For generating random values
 * a <tt>SecureRandom</tt> object must be given.
 */
public class TokenGenerator {

  private final SecureRandom random;
  private final TokenType tokenType;
  private final int tokenLength;

  /**
   * Creates a new token generator for the given <em>tokenType</em> (i.e., how the tokens are encoded).
   *
   * @param random
   *          The random number generator to be used.
   * @param tokenType
   *          The type of the tokens
   * @param tokenLength
   *          Number of character in each token.
   * @throws IllegalArgumentException
   *           if any parameter is illegal.
   */
  public TokenGenerator(SecureRandom random, TokenType tokenType, int tokenLength) {
    if (random == null) {
      throw new IllegalArgumentException("random null");
    }
    if (tokenType == null) {
      throw new IllegalArgumentException("token type null");
    }
    // Zero length is rejected so every generated token has at least one character.
    if (tokenLength < 1) {
      throw new IllegalArgumentException("token length negative or zero");
    }

    this.random = random;
    this.tokenType = tokenType;
    this.tokenLength = tokenLength;
  }

  /**
   * Generates a new random token.
   *
   * @return a new randomly generated password.
   */
  public TanServerToken generateToken() {
    // Each character is drawn independently and uniformly from the type's character set, so a set
    // of 10 characters and length 6 gives 10^6 possible tokens.
    char[] validChars = tokenType.getValidCharacters();
    StringBuilder value = new StringBuilder(tokenLength);
    for (int i = 0; i < tokenLength; i++) {
      // The nextInt bound is exclusive, so the index stays within validChars; an empty character
      // set makes nextInt throw.
      value.append(validChars[random.nextInt(validChars.length)]);
    }

    return new TokenImpl(value.toString());
  }
}
