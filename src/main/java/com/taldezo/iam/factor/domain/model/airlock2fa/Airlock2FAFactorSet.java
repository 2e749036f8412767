/*
 * Wraps a TreeSet of factors, so iteration, toString and first follow the enum declaration order,
 * and duplicates collapse. Each factory funnels into of(Collection), which builds a fresh TreeSet.
 * intersect, minus and filter build their results through of(Collection), copying Guava's live
 * views into independent sets.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public record Airlock2FAFactorSet(SortedSet<Airlock2FAFactor> factors) implements Iterable<Airlock2FAFactor> {

  public static Airlock2FAFactorSet allAirlock2FAUserFactors() {
    return of(Airlock2FAFactor.USER_FACTORS);
  }

  public static Airlock2FAFactorSet of(Airlock2FAFactor... factors) {
    return of(Arrays.asList(factors));
  }

  public static Airlock2FAFactorSet of(Collection<Airlock2FAFactor> factors) {
    return new Airlock2FAFactorSet(new TreeSet<>(factors));
  }

  public static Airlock2FAFactorSet of(Airlock2FAFactorPriority factorPriority) {
    return of(factorPriority.factors());
  }

  /**
   * Returns the earliest-declared factor; TreeSet.first throws NoSuchElementException on an empty
   * set.
   */
  public Airlock2FAFactor first() {
    return factors.first();
  }

  public Airlock2FAFactorSet intersect(Airlock2FAFactorSet other) {
    // Sets.intersection is a view over both sets; of copies it into a new TreeSet.
    return of(Sets.intersection(factors, other.factors));
  }

  public Airlock2FAFactorSet minus(Airlock2FAFactorSet other) {
    return of(Sets.difference(factors, other.factors));
  }

  public boolean contains(Airlock2FAFactor factor) {
    return factors.contains(factor);
  }

  public boolean containsAll(Airlock2FAFactorSet others) {
    return factors.containsAll(others.factors);
  }

  public Airlock2FAFactorSet filter(Predicate<Airlock2FAFactor> predicate) {
    return of(factors.stream().filter(predicate).collect(Collectors.toList()));
  }

  public boolean isEmpty() {
    return factors.isEmpty();
  }

  public Stream<Airlock2FAFactor> stream() {
    return factors.stream();
  }

  @Override
  public Iterator<Airlock2FAFactor> iterator() {
    return factors.iterator();
  }

  @Override
  public String toString() {
    return factors.toString();
  }
}
