package com.taldezo.iam.core.misc.tanserver.core;

import com.taldezo.iam.core.misc.tanserver.core.impl.PlainTokenListImpl;
import com.taldezo.iam.security.util.SeededSecureRandom;

import java.security.SecureRandom;
import java.util.Date;

/**
 * Generates token lists of the same type (length, number, character set).
 *
 */
public class TokenListGenerator {

  /**
   * One random source shared by every generator and every list of this class.
   */
  private static final SecureRandom RANDOM = SeededSecureRandom.getInstance();

  private final TokenType tokenType;
  private final int tokenLength;
  private final int tokenListLength;

  /** Guarded by {@link #idLock}. */
  private long latestId = -1;
  private final Object idLock = new Object();

  /**
   * Creates a new token list generator for the given <em>tokenType</em> (i.e., how the tokens are encoded).
   *
   * @param tokenListLength
   *          Number of tokens in each list.
   * @param tokenType
   *          The type of the tokens
   * @param tokenLength
   *          Number of character in each token.
   * @throws IllegalArgumentException
   *           if any parameter is illegal.
   */
  public TokenListGenerator(int tokenListLength, TokenType tokenType, int tokenLength) {
    // Each list holds at least one token; zero or negative counts are rejected.
    if (tokenListLength < 1) {
      throw new IllegalArgumentException("token list length negative or zero");
    }
    if (tokenType == null) {
      throw new IllegalArgumentException("token type null");
    }
    if (tokenLength < 1) {
      throw new IllegalArgumentException("token length negative or zero");
    }

    this.tokenListLength = tokenListLength;
    this.tokenType = tokenType;
    this.tokenLength = tokenLength;
  }

  /**
   * Generates a new <tt>PlainTokenList</tt> with a unique identifier (new each time) and the current time stamp as
   * generation date.
   *
   * @return a new list of randomly generated tokens.
   */
  public final PlainTokenList generatePlainTokenList() {
    return generatePlainTokenList(new Date());
  }

  /**
   * Generates a new <tt>PlainTokenList</tt> with a unique identifier (new each time).
   *
   * @param generationDate
   *          The generation date of the token list.
   * @return a new list of randomly generated tokens.
   */
  public final PlainTokenList generatePlainTokenList(Date generationDate) {
    TanServerToken[] tokens = new TanServerToken[tokenListLength];
    // A new TokenGenerator per list, but all of them draw from the shared RANDOM.
    TokenGenerator gen = new TokenGenerator(RANDOM, tokenType, tokenLength);
    for (int i = 0; i < tokens.length; i++) {
      tokens[i] = gen.generateToken();
    }
    return new PlainTokenListImpl(generateId(), generationDate, tokens);
  }

  /** Generates unique identification Strings for generated lists. */
  private String generateId() {
    // The id is the current time in milliseconds; if it is not above the last id issued, it becomes
    // that id plus one, e.g. two calls in millisecond 1000 yield "1000" and "1001".
    long id = System.currentTimeMillis();
    // The lock makes the compare and store of latestId atomic across threads sharing this
    // generator.
    synchronized (idLock) {
      if (id <= latestId) {
        id = latestId + 1;
      }
      latestId = id;
    }
    return Long.toString(id);
  }
}
