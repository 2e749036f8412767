package com.taldezo.iam.ssi.domain.model.predicate;

import com.taldezo.iam.ssi.domain.model.step.SsiPredicateSettings;

/**
 * Provide the predicate settings for an SSI based authentication.
 */
public interface SsiPredicateSettingsProvider {

  /**
   * Both shown implementations read their configuration on every call, not at construction.
   */
  SsiPredicateSettings getPredicateSettings();

}
