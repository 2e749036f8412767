/*
 * Holds a mutable, chainable set of criteria for listing VASCO OTP devices. Each setter stores its
 * value and returns the same instance, and a later call to the same setter replaces the earlier
 * value.
 */
package com.taldezo.iam.admin.application.service.token.vasco;

import lombok.Getter;

import java.util.Optional;

@Getter
public class VascoOtpDeviceFilter {

	/**
	 * Empty means the repository does not restrict on this criterion.
	 */
	private Optional<Boolean> filterEnabled = Optional.empty();
	private Optional<Boolean> filterAssigned = Optional.empty();
	private Optional<Integer> startIndex = Optional.empty();
	private Optional<Integer> maxCount = Optional.empty();

	public VascoOtpDeviceFilter filterEnabled(boolean enabled) {
		this.filterEnabled = Optional.of(enabled);
		return this;
	}

	public VascoOtpDeviceFilter filterAssigned(boolean assigned) {
		this.filterAssigned = Optional.of(assigned);
		return this;
	}

	public VascoOtpDeviceFilter startIndex(int index) {
		this.startIndex = Optional.of(index);
		return this;
	}

	public VascoOtpDeviceFilter maxCount(int count) {
		this.maxCount = Optional.of(count);
		return this;
	}
}
