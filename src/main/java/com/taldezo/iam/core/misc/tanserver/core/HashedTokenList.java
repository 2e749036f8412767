package com.taldezo.iam.core.misc.tanserver.core;

import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

/**
 * A <tt>HashedTokenList</tt> consists of tokens which can be identified by unique indices. The purpose of the usage of
 * indices is that each log-in only a subset of the tokens have to be used. After a successful use, an indexed token
 * should not be marked as unused.
 *
 * <p>
 * A <tt>HashedTokenList</tt> consists of <tt>TokenHash</tt> objects which are identified by unique indices. Only such
 * hashed values are contained, the original tokens are not (and cannot be) stored. Additionally, for convenience
 * reasons, the latest used token, and the index information is maintained.
 *
 */
public interface HashedTokenList extends TokenListBasics {

  /**
   * Returns the hash of the token with the given <em>index</em> of this indexed TAN list. No check is performed whether
   * the index refers to a token which has already been used.
   *
   * @param index
   *          Index of the token to return.
   * @return the hashed token TAN with index corresponding to the given index value.
   * @throws IndexOutOfBoundsException
   *           if index negative or too large.
   */
  TokenHash getTokenHash(int index) throws IndexOutOfBoundsException;

  /**
   * Hashes the given <em>password</em> and compares it with the stored hash at the given <em>index</em> and returns
   * <tt>true</tt> if it is the same. Updates the list appropriately.
   *
   * @param index
   *          Index of the candidate password.
   * @param candidatePassword
   *          The candidate password to be checked.
   * @param hashFunction
   *          Hash function to apply (to <em>candidatePassword</em>).
   * @param shouldDelete
   *          Determines whether the given index position should be marked as <em>used</em>.
   * @return <tt>true</tt> if the hashed <em>password</em> equals the stored hashed transfer authorization number
   *         (TAN). Returns <tt>false</tt> if the given index position corresponds to an already used token.
   * @see #getLatestUsedTokenIndex()
   * @throws IndexOutOfBoundsException
   *           if index negative or too large.
   * @throws IllegalArgumentException
   *           if the hash function is <tt>null</tt>.
   */
  boolean checkToken(int index, String candidatePassword, PasswordHash hashFunction, boolean shouldDelete)
      throws IndexOutOfBoundsException;

  /**
   * Returns the sorted array of all currently unused indices.
   *
   * @return The sorted array of all currently unused indices.
   */
  int[] getUnusedIndices();

  /**
   * Returns the number of currently unused tokens.
   *
   * @return The number of currently unused tokens.
   *
   * @see #getUnusedIndices()
   */
  int getNumberOfUnusedTokens();

  /**
   * Returns the latest token which was used in the indexed token list before it was updated to the actual list snap
   * shot. If no index has been used, null is returned.
   *
   * @return latest token. Can be <tt>null</tt> (if the navigation index is still at the start).
   * @see #getLatestUsedTokenIndex()
   */
  TanServerToken getLatestUsedToken();

  /**
   * Returns the index of the latest token which was used before this snap shot has been taken. Returns -1 if no token
   * has been used so far.
   *
   * @return index of the latest token used.
   * @see #getLatestUsedToken()
   */
  int getLatestUsedTokenIndex();

  /**
   * Compares this object with the argument and returns <tt>true</tt> if both are equal.
   *
   * @param object
   *          The object to be compared.
   * @return <tt>true</tt> if both are equal.
   */
  @Override
  boolean equals(Object object);

  /**
   * Implements {@link Object#hashCode()}.
   *
   * @return The hash code of this object.
   */
  @Override
  int hashCode();

  /**
   * Clones this object.
   *
   * @return the clone.
   */
  HashedTokenList cloneHashedTokenList();

}
