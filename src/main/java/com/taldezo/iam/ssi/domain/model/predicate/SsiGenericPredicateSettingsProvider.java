/*
 * Builds predicate settings straight from a generic predicate configuration, passing its name,
 * provider key, relation and threshold through unchanged.
 */
package com.taldezo.iam.ssi.domain.model.predicate;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.ssi.application.configuration.GenericPredicateConfig;
import com.taldezo.iam.ssi.domain.model.step.SsiPredicateSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Determine the predicate settings for a generic requirement.
 */
@LogicForConfig({GenericPredicateConfig.class})
public class SsiGenericPredicateSettingsProvider implements SsiPredicateSettingsProvider {

  private final Provider<GenericPredicateConfig> genericPredicate;

  @Inject
  public SsiGenericPredicateSettingsProvider(
    Provider<GenericPredicateConfig> genericPredicate) {
    this.genericPredicate = genericPredicate;
  }

  @Override
  public SsiPredicateSettings getPredicateSettings() {
    // Unlike the age provider, the type is not flipped and no value is derived; the configuration
    // is fetched from its provider again for every field.
    return new SsiPredicateSettings(
      genericPredicate.get().getName(),
      genericPredicate.get().getProviderKey(),
      genericPredicate.get().getType(),
      genericPredicate.get().getThresholdValue()
    );
  }
}
