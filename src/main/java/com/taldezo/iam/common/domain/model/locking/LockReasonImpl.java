/*
 * Fallback lock reason that holds only a resource key string. @Value gives equality by that key,
 * so two instances with equal keys match in sets.
 */
package com.taldezo.iam.common.domain.model.locking;

import com.taldezo.iam.common.api.domain.model.locking.LockReason;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor( access = AccessLevel.PRIVATE )
public class LockReasonImpl implements LockReason {

	String resourceKey;

	@Override
	public boolean isSelfUnlockSupported() {
		// Self-unlock is never supported for these reasons.
		return false;
	}

	public static LockReason lockReason( String reason ) {
		return new LockReasonImpl( reason );
	}

}
