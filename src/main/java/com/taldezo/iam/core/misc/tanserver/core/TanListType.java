package com.taldezo.iam.core.misc.tanserver.core;

/**
 * Lists the supported token-list types of the TAN server.
 *
 */
public enum TanListType {

  /** Indexed TAN list. */
  INDEXED_LIST("indexed TAN list"),
  /** Matrix card. */
  MATRIX_CARD("matrix card"),
  /** TAN list. */
  TOKEN_LIST("TAN list");

  /**
   * Human-readable label for log and error messages, returned by getShortDesc; e.g. "matrix card"
   * for MATRIX_CARD.
   */
  private final String shortDesc;

  private TanListType(String shortDesc) {
    this.shortDesc = shortDesc;
  }

  /**
   * Returns a name that is suitable for log and error messages.
   *
   * @return a name that is suitable for log and error messages.
   */
  public String getShortDesc() {
    return this.shortDesc;
  }

}
