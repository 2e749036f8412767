/*
 * Turns a configured minimum age into a predicate on a birth date written as a yyyyMMdd number,
 * computed afresh from the current time on each call.
 */
package com.taldezo.iam.ssi.domain.model.predicate;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.ssi.application.configuration.AgePredicateConfig;
import com.taldezo.iam.ssi.domain.model.step.SsiPredicateSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Determine the predicate settings for a minimum age requirement.
 */
@LogicForConfig({AgePredicateConfig.class})
public class SsiAgePredicateSettingsProvider implements SsiPredicateSettingsProvider {

  private final Provider<AgePredicateConfig> agePredicate;
  private final Provider<TimeProvider> clock;

  @Inject
  public SsiAgePredicateSettingsProvider(
    Provider<AgePredicateConfig> agePredicate,
    Provider<TimeProvider> clock) {
    this.agePredicate = agePredicate;
    this.clock = clock;
  }

  @Override
  public SsiPredicateSettings getPredicateSettings() {
    // The relation is flipped because the check moves from age to birth date. With GREATER_EQ and
    // threshold 18, the wallet must prove a birth date LESS_EQ today's date in the system time
    // zone minus 18 years. That date is formatted as yyyyMMdd and parsed to an int, so a later
    // date compares as a larger number.
    return new SsiPredicateSettings(
      agePredicate.get().getName(),
      agePredicate.get().getProviderKey(),
      agePredicate.get().getType().flipped(),
      Integer.parseInt(
        LocalDate.ofInstant(clock.get().getCurrentInstant(), ZoneId.systemDefault())
          .minusYears(agePredicate.get().getAgeThreshold())
          .format(DateTimeFormatter.ofPattern("yyyyMMdd")))
    );
  }
}
