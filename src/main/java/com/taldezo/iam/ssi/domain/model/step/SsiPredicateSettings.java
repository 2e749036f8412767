package com.taldezo.iam.ssi.domain.model.step;

/**
 * The settings for an SSI predicate: The attribute name, the provider key (name that SSI wallets send to express which
 * kind of claim a value is), the predicate type, and the threshold value that must be fulfilled.
 */
public record SsiPredicateSettings(String attributeName, String providerKey, PredicateType type,
                                   int thresholdValue) {


}
