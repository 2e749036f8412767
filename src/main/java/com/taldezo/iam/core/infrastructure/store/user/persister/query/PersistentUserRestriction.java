package com.taldezo.iam.core.infrastructure.store.user.persister.query;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;

/**
 * Custom restriction to be applied to the query proxy.
 */
public interface PersistentUserRestriction extends Restriction {
	/**
	 * Implementations record their criteria in the given proxy.
	 */
	void applyTo(UserIteratorProxy iteratorProxy);
}
