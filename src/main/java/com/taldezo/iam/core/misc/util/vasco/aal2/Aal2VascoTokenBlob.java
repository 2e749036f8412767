/*
 * Presents a library token-blob result as a VascoTokenBlob, passing each getter directly to the
 * wrapped object. Arrays and counts are returned exactly as the library reports them, and each
 * call reads the library object again rather than a stored copy.
 */
package com.taldezo.iam.core.misc.util.vasco.aal2;

import com.taldezo.iam.core.misc.util.vasco.VascoTokenBlob;
import com.vasco.utils.response.RespDPXGetTokenBlobsEx;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class Aal2VascoTokenBlob implements VascoTokenBlob {
	/**
	 * The generated constructor does not null-check this; a null value only fails later, when a
	 * getter is first called.
	 */
	private final RespDPXGetTokenBlobsEx tokenBlob;

	@Override
	public String getTokenType() {
		return tokenBlob.getTokenType();
	}

	@Override
	public int getApplCount() {
		return tokenBlob.getApplCount();
	}

	@Override
	public String[] getSerialAppl() {
		return tokenBlob.getSerialAppl();
	}

	@Override
	public String[] getAuthMode() {
		return tokenBlob.getAuthMode();
	}

	@Override
	public String[] getStringDPData() {
		return tokenBlob.getStringDPData();
	}

	@Override
	public byte[][] getDPData() {
		return tokenBlob.getDPData();
	}

	@Override
	public String getActivationVector() {
		return tokenBlob.getActivationVector();
	}

	@Override
	public int getSeqNumThreshold() {
		return tokenBlob.getSeqNumThreshold();
	}

}
