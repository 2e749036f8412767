/*
 * Holds one custom-attribute condition until a search applies it. The attribute name, value and
 * match strategy are fixed at construction. applyTo then passes them to the proxy as a
 * context-data column, with no case flag.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.schema;

import com.taldezo.iam.core.infrastructure.store.user.persister.query.PersistentUserRestriction;
import com.taldezo.iam.core.infrastructure.store.user.persister.query.UserIteratorProxy;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;

/**
 * Implements a restriction on a custom user field.
 */
public class PersistentUserCustomFieldRestriction implements PersistentUserRestriction {

	private final String attribute;
	private final String value;
	private final SearchStrategy strategy;

	public PersistentUserCustomFieldRestriction(String attribute, String value, SearchStrategy strategy) {
		this.attribute = attribute;
		this.value = value;
		this.strategy = strategy;
	}

	@Override
	public void applyTo(UserIteratorProxy proxy) {
		// Nothing is validated, and each call forwards the same final values again, so a null
		// value reaches the proxy unchanged.
		proxy.addContextDataColumn(attribute, value, strategy);
	}

}
