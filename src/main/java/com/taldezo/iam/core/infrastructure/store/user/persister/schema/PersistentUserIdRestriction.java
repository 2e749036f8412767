/*
 * Carries one user-id match until a search applies it. The pattern value, EXACT or CONTAINS
 * strategy and case flag are fixed at construction. Each applyTo call passes them unchanged to
 * addUserIdPattern.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.core.infrastructure.store.user.persister.query.PersistentUserRestriction;
import com.taldezo.iam.core.infrastructure.store.user.persister.query.UserIteratorProxy;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;

public class PersistentUserIdRestriction implements PersistentUserRestriction {

	private final String value;
	private final SearchStrategy strategy;
	/**
	 * PersistentUserIdField sets this true only from equalIgnoreCase and containsIgnoreCase.
	 */
	private final boolean ignoreCase;

	public PersistentUserIdRestriction(String value, SearchStrategy strategy, boolean ignoreCase) {
		this.value = value;
		this.strategy = strategy;
		this.ignoreCase = ignoreCase;
	}

	@Override
	public void applyTo(UserIteratorProxy proxy) {
		proxy.addUserIdPattern(value, strategy, ignoreCase);
	}
}
