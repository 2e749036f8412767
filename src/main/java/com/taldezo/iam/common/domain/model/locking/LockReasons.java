/*
 * Holds the set of lock reasons allowed in a given context, built from their string keys. It
 * checks membership and can report a missing reason as a validation error. Set membership relies
 * on each LockReason's equals, so a key turned into a reason here must compare equal to the reason
 * being checked.
 */
package com.taldezo.iam.common.domain.model.locking;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public final class LockReasons {

	private final Set<LockReason> reasons;

	public LockReasons( Collection<String> reasons ) {
		// Collecting into a set drops duplicate keys.
		this.reasons = reasons.stream()
				.map( LockReasons::toLockReason )
				.collect( Collectors.toSet() );
	}

	public boolean hasReason( LockReason reason ) {
		return reasons.contains( reason );
	}

	public ValidationResult validate( LockReason reason ) {
		ValidationResult validation = ValidationResult.valid();
		// A missing reason adds one INVALID_VALUE error under the field "reason"; otherwise the
		// result stays valid.
		if ( !hasReason( reason ) ) {
			validation.mergeWith( ValidationResult.singleError(
					"reason",
					GenericError.INVALID_VALUE
			) );
		}

		return validation;
	}

	public static LockReason toLockReason( String reason ) {
		// Resolution order: a PredefinedLockReason whose resource key equals the string, then
		// whatever TooManyAuthenticationAttemptsLockReason.createForLockReason offers, then a
		// plain LockReasonImpl. Because of this order, an unknown string still yields a reason
		// instead of failing.
		return Arrays.stream( PredefinedLockReason.values() )
				.map( LockReason.class::cast )
				.filter( r -> r.getResourceKey().equals( reason ) )
				.findFirst()
				.or( () -> TooManyAuthenticationAttemptsLockReason.createForLockReason( reason ) )
				.orElse( LockReasonImpl.lockReason( reason ) );
	}

}
