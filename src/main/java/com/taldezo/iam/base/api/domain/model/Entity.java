/*
 * Contract for domain objects that expose an identity typed to their own class.
 */
package com.taldezo.iam.base.api.domain.model;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

public interface Entity<T extends Entity<T>> {
	Identity<T> getId();
}
