/*
 * Member-less marker type shared by the age and generic predicate configs.
 */
package com.taldezo.iam.ssi.application.configuration;

public interface SsiPredicateConfig {
}
