/*
 * Immutable event source that records which administrator caused a domain event; Lombok generates
 * fluent accessors, so the id is read with adminId().
 */
package com.taldezo.iam.admin.api.domain.model.administrator;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AdminEventSource implements EventSource {

	@NonNull
	UserId adminId;


	/**
	 * This is the only way to build one, since the constructor is private; a null id throws
	 * NullPointerException.
	 */
	public static AdminEventSource adminEventSource(UserId adminUserId) {
		return new AdminEventSource(adminUserId);
	}

}
