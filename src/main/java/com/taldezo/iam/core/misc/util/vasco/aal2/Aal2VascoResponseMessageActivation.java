/*
 * Exposes an activation-2 message response through VascoResponseMessageActivation by passing each
 * getter straight to the wrapped library object, with no checks, conversion or caching of its own.
 */
package com.taldezo.iam.core.misc.util.vasco.aal2;

import com.taldezo.iam.core.misc.util.vasco.VascoResponseMessageActivation;
import com.vasco.utils.response.RespGenMessageActivation2;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class Aal2VascoResponseMessageActivation implements VascoResponseMessageActivation {
	/**
	 * The generated constructor does not null-check this, so a null here makes every getter throw.
	 */
	private final RespGenMessageActivation2 messageActivation;

	@Override
	public String[] getSerialAppl() {
		return messageActivation.getSerialAppl();
	}

	@Override
	public String[] getAuthMode() {
		return messageActivation.getAuthMode();
	}

	@Override
	public byte[][] getDPData() {
		return messageActivation.getDPData();
	}

	@Override
	public String getActivation2Message() {
		return messageActivation.getActivation2Message();
	}

	@Override
	public int getSeqNum() {
		return messageActivation.getSeqNum();
	}

}
