/*
 * Holds an ordered factor list in which the first element ranks highest. The compact constructor
 * enforces two rules for every factory and for filtered. No factor may repeat. Ignoring
 * MOBILE_ONLY, every online factor must precede every offline one. topFactor and the contains
 * queries read this validated order.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.MOBILE_ONLY;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public record Airlock2FAFactorPriority(List<Airlock2FAFactor> factors) {

  public Airlock2FAFactorPriority {
    // Duplicates shrink the HashSet, so [PASSCODE, PASSCODE] fails with 1 != 2.
    FailureException.checkTrue(new HashSet<>(factors).size() == factors.size(), "Factors must be unique.");

    FailureException.checkTrue(
        validateOnlineBeforeOfflineFactors(factors),
        "Online factors (except Mobile Only) must have higher priority than offline factors.");
  }

  private Airlock2FAFactorPriority(Collection<Airlock2FAFactor> factors) {
    // Gives of(Collection) an unmodifiable copy; the varargs factory passes a List and so reaches
    // the canonical constructor without copying.
    this(List.copyOf(factors));
  }

  public static Airlock2FAFactorPriority of(Airlock2FAFactor... factors) {
    return new Airlock2FAFactorPriority(Arrays.asList(factors));
  }

  public static Airlock2FAFactorPriority of(Collection<Airlock2FAFactor> factors) {
    return new Airlock2FAFactorPriority(factors);
  }

  public boolean contains(Airlock2FAFactor factor) {
    return factors().contains(factor);
  }

  /**
   * With MOBILE_ONLY removed, online factors must fill the leading positions. For [ONE_TOUCH,
   * PASSCODE, ONLINE_QR_CODE] there are 2 online factors at indexes 0 and 2. Since 2 >= 2, the
   * list is rejected. [PASSCODE, MOBILE_ONLY] passes because no online factor remains.
   */
  private boolean validateOnlineBeforeOfflineFactors(List<Airlock2FAFactor> factors) {
    final List<Airlock2FAFactor> rankedFactors = factors.stream().filter(factor -> factor != MOBILE_ONLY).toList();
    final List<Airlock2FAFactor> onlineFactors = rankedFactors.stream().filter(Airlock2FAFactor::isOnline).toList();

    final long numOnlineFactors = onlineFactors.size();

    return onlineFactors.stream()
            .filter(factor -> factor != MOBILE_ONLY)
            .map(rankedFactors::indexOf)
            .noneMatch(index -> index >= numOnlineFactors);
  }

  public Optional<Airlock2FAFactor> topFactor() {
    return factors.stream().findFirst();
  }

  public boolean containsOnlineFactor() {
    return factors.stream().anyMatch(Airlock2FAFactor::isOnline);
  }

  public boolean containsExclusivelyMobileOnly() {
    return factors.size() == 1 && factors.getFirst() == MOBILE_ONLY;
  }

  public boolean containsOfflineFactor() {
    return factors.stream().anyMatch(Airlock2FAFactor::isOffline);
  }

  /**
   * Removing elements keeps the relative order, so a filtered list of a valid priority passes the
   * constructor checks again.
   */
  public Airlock2FAFactorPriority filtered(Predicate<Airlock2FAFactor> filter) {
    return new Airlock2FAFactorPriority(factors.stream().filter(filter).toList());
  }

  public Stream<Airlock2FAFactor> stream() {
    return factors.stream();
  }
}
