/*
 * Adapts a device-code verification result that may be null: a null result means failure, and both
 * getters then throw NullPointerException instead of returning data.
 */
package com.taldezo.iam.core.misc.util.vasco.aal2;

import com.taldezo.iam.core.misc.util.vasco.VascoResponseDeviceCode;
import com.vasco.utils.response.RespVerifyDeviceCode;

import jakarta.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import java.util.Objects;

@RequiredArgsConstructor
public final class Aal2VascoResponseDeviceCode implements VascoResponseDeviceCode {
	@Nullable
	private final RespVerifyDeviceCode deviceCode;

	@Override
	public boolean isSuccess() {
		return deviceCode != null;
	}

	@Override
	public String getDeviceID() {
		// Callers must check isSuccess first, because requireNonNull turns a failed verification
		// into an exception here.
		return Objects.requireNonNull(deviceCode).getDeviceID();
	}

	@Override
	public int getDeviceType() {
		return Objects.requireNonNull(deviceCode).getDeviceType();
	}

}
