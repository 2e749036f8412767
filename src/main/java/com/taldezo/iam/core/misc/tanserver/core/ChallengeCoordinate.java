/*
 * Adds no state or behavior to MatrixChallengeCoordinate; it only passes the row and column
 * identifiers to the super constructor.
 */
package com.taldezo.iam.core.misc.tanserver.core;

import com.taldezo.iam.core.misc.authen.result.MatrixChallengeCoordinate;

/**
 * The row and column under which a token renderer prints a token of a list.
 */
public class ChallengeCoordinate extends MatrixChallengeCoordinate {

  private static final long serialVersionUID = 1L;

  public ChallengeCoordinate(String rowIdentifier, String columnIdentifier) {
    super(rowIdentifier, columnIdentifier);
  }
}
