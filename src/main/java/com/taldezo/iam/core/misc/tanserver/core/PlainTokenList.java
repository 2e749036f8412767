package com.taldezo.iam.core.misc.tanserver.core;

/**
 * Represents a list of plain tokens. Hence the tokens are originally generated and not yet hashed.
 *
 * <p>
 * A <tt>PlainTokenList</tt> consists of <tt>TanServerToken</tt>s which are ordered. The ordering is maintained, i.e.,
 * it corresponds to their order of generation.
 *
 */
public interface PlainTokenList extends TokenListBasics {

  /**
   * Returns the number of characters in each token of this plain token list (on initialization time). Returns the value
   * 0 if list is empty.
   *
   * @return length of the tokens.
   */
  int getTokenLength();

  /**
   * Returns the i-th token of this plain token list.
   *
   * @param index
   *          Index within this token list.
   * @return the i-th token.
   * @throws IndexOutOfBoundsException
   *           if index negative or too large.
   * @throws IllegalStateException
   *           if this <tt>PlainTokenList</tt> has been cleared (i.e., call to {@link #clear()}).
   */
  TanServerToken getToken(int index) throws IndexOutOfBoundsException, IllegalStateException;

  /**
   * Clears the content of this object. {@link #getToken(int)} with index 0 would then throw an exception due to missing
   * tokens. After calling this method only {@link #getTokenLength()} and {@link #getNumberOfTokens()} are safely object
   * methods to be used.
   */
  void clear();

}
