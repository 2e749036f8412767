package com.taldezo.iam.core.misc.tanserver.core;

import java.util.Date;

/**
 * Interface for TAN-server token lists.
 * <p>
 * A <tt>TokenListBasics</tt> object holds all the information which are the same for both, <tt>PlainTokenList</tt> and
 * <tt>HashedTokenList</tt>. Hence a <tt>PlainTokenList</tt> as well as a <tt>HashedTokenList</tt> implements a
 * <tt>TokenListBasics</tt>.
 *
 */
public interface TokenListBasics {

  /**
   * Returns the identification of this TAN list.
   *
   * @return Identification of this TAN list.
   */
  String getIdentification();

  /**
   * Returns the number of tokens in the list.
   *
   * @return number of tokens in the list.
   */
  int getNumberOfTokens();

  /**
   * Returns the date on which the token list was created.
   *
   * @return generation date.
   */
  Date getGenerationDate();

}
