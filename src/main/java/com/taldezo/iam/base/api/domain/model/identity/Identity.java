/*
 * String-renderable identity of an entity, typed to that entity's class.
 */
package com.taldezo.iam.base.api.domain.model.identity;

import com.taldezo.iam.base.api.domain.model.Entity;

public interface Identity<T extends Entity<T>> {
	String asString();
}
