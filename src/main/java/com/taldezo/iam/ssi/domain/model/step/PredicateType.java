package com.taldezo.iam.ssi.domain.model.step;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Types for predicates, e.g. being older than 18 years.
 */
@Getter
@AllArgsConstructor
public enum PredicateType {
  GREATER_EQ(">="),
  GREATER(">"),
  LESS_EQ("<="),
  LESS("<");

  private final String relation;

  /**
   * @return the flipped predicate type, i.e. Greater(Eq) becomes Less(Eq) and vice versa.
   */
  public PredicateType flipped() {
    // Mirrors the relation for swapped operands, e.g. age >= 18 as birth date <= cutoff; flipping
    // twice gives the original.
    return switch (this) {
      case GREATER_EQ -> LESS_EQ;
      case GREATER -> LESS;
      case LESS_EQ -> GREATER_EQ;
      case LESS -> GREATER;
    };
  }
}
