package com.taldezo.iam.common.application.configuration.user;

import com.taldezo.iam.common.domain.model.user.PersistentUserPredicate;

/**
 * Defines an interface for obtaining a configured persistent user predicate.
 */
public interface PersistentUserPredicateConfig {

    /**
     * Returns the configured persistent user predicate.
     */
    PersistentUserPredicate getLogic();
}
