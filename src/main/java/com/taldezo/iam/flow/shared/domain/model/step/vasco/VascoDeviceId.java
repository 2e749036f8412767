package com.taldezo.iam.flow.shared.domain.model.step.vasco;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

/**
 * Index identifying a VASCO device.
 *
 * @param id a non-negative number
 */
public record VascoDeviceId(int id) {

	public VascoDeviceId {
		// Zero is a valid index. Only negative indexes are rejected, with a FailureException.
		if (id < 0) {
			throw new FailureException("Device index must be non-negative");
		}
	}
}
