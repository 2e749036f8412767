package com.taldezo.iam.core.misc.tanserver.core;

/**
 * A <tt>TokenHash</tt> represents a hashed token (TAN). It stores only the hashed value (and not the original token
 * value).
 *
 */
public interface TokenHash {

  /**
   * Returns the hashed token.
   *
   * @return hashed token.
   */
  byte[] getValue();

  /**
   * Returns <tt>true</tt> if the given <em>object</em> is a <tt>TokenHash</tt> and the hash value is the same.
   *
   * @param object
   *          The object to be compared.
   * @return <tt>true</tt> if both hashed objects are the same.
   */
  @Override
  boolean equals(Object object);

  /**
   * Returns the hash code for the hashed value.
   *
   * @return hash code.
   */
  @Override
  int hashCode();

  /**
   * Clones this object.
   *
   * @return the clone.
   */
  TokenHash cloneTokenHash();
}
