/*
 * Implements VascoWrapper on one AAL2Wrap instance per object, passing each call to the matching
 * library method. Library calls that take kernel parameters receive the params given at
 * construction. Init, token count, close and the two error accessors take none. Results that
 * arrive as library response objects are wrapped in the Aal2 adapter classes, so callers only see
 * the Vasco interfaces. Every call runs through executeWithErrorHandling, which logs a fatal entry
 * when the native library cannot be linked and then rethrows.
 */
package com.taldezo.iam.core.misc.util.vasco.aal2;

import com.taldezo.iam.core.misc.util.vasco.VascoResponseDeviceCode;
import com.taldezo.iam.core.misc.util.vasco.VascoResponseMessageActivation;
import com.taldezo.iam.core.misc.util.vasco.VascoTokenBlob;
import com.taldezo.iam.core.misc.util.vasco.VascoWrapper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.vasco.utils.AAL2Wrap;
import com.vasco.utils.KernelParms;

import lombok.RequiredArgsConstructor;

import java.util.function.Supplier;

@RequiredArgsConstructor
public final class Aal2VascoWrapper implements VascoWrapper {
	private static final ELogger LOG = ELoggerFactory.getLogger(Aal2VascoWrapper.class);

	/**
	 * Created once per wrapper and never replaced, so getRetCode and getLastError query the same
	 * object that ran the preceding operation.
	 */
	private final AAL2Wrap aal2Wrap = new AAL2Wrap();
	/**
	 * Shared by every parameterised call made through this wrapper, so all of those calls use the
	 * same kernel settings.
	 */
	private final KernelParms params;

	// Error values can be retrieved via getLastError and getRetCode
	@Override
	public void aal2DpxInit(final String absolutePath, final String fileKey) {
		// The lambda has to return a value to fit Supplier, and that native return value is
		// dropped here.
		executeWithErrorHandling(() -> aal2Wrap.AAL2DPXInit(absolutePath, fileKey));
	}

	@Override
	public int aal2SyncTokenAndHost(final byte[] vascoData, final String password1,
			final String challenge1, final String password2, final String challenge2) {
		return executeWithErrorHandling(() -> aal2Wrap.AAL2SyncTokenAndHost(vascoData, params, password1,
				challenge1, password2, challenge2));
	}

	@Override
	public int aal2VerifyPassword(final byte[] vascoData, final String inputString,
			final String challenge) {
		return executeWithErrorHandling(
				() -> aal2Wrap.AAL2VerifyPassword(vascoData, params, inputString, challenge));
	}

	@Override
	public int getTokenCount() {
		return executeWithErrorHandling(aal2Wrap::getTokenCount);
	}

	@Override
	public String aal2DpxGetStaticVector() {
		return executeWithErrorHandling(() -> aal2Wrap.AAL2DPXGetStaticVector(params));
	}

	@Override
	public String aal2DpxGetMessageVector() {
		return executeWithErrorHandling(() -> aal2Wrap.AAL2DPXGetMessageVector(params));
	}

	@Override
	public VascoTokenBlob aal2DpxGetTokenBlobsEx() {
		// The library response is wrapped before returning, so callers work only with the
		// VascoTokenBlob interface.
		return executeWithErrorHandling(() -> new Aal2VascoTokenBlob(aal2Wrap.AAL2DPXGetTokenBlobsEx(params)));
	}

	@Override
	public int aal2DpxClose() {
		return executeWithErrorHandling(aal2Wrap::AAL2DPXClose);
	}

	@Override
	public int getRetCode() {
		// The error accessors also go through the helper, so a missing native library shows up
		// here as well.
		return executeWithErrorHandling(aal2Wrap::getRetCode);
	}

	@Override
	public String getLastError() {
		return executeWithErrorHandling(aal2Wrap::getLastError);
	}

	@Override
	public String aal2GenerateChallenge(byte[] vascoData) {
		return executeWithErrorHandling(() -> aal2Wrap.AAL2GenerateChallenge(vascoData, params));
	}

	/**
	 * Generate an AAL2PayloadKeyBlob.
	 */
	@Override
	public String aal2GenPayloadKeyBlob(byte[] vascoData, String messageVector) {
		return executeWithErrorHandling(() -> aal2Wrap.AAL2GenPayloadKeyBlob(vascoData, params, messageVector));
	}

	@Override
	public String aal2GenMessageDeactivation(String payloadKeyBlob, String messageVector, Integer deviceSequenceNumber) {
		return executeWithErrorHandling(
				() -> aal2Wrap.AAL2GenMessageDeactivation(payloadKeyBlob, params, messageVector, deviceSequenceNumber));
	}

	@Override
	public String aal2GenMessageActivation1(byte[] vascoData, String challenge, String staticVector,
			String messageVector, String activationVector) {
		return executeWithErrorHandling(() -> aal2Wrap.AAL2GenMessageActivation1(vascoData, params, challenge,
				staticVector, messageVector, activationVector));
	}

	@Override
	public VascoResponseMessageActivation aal2GenMessageActivation2(final byte[] vascoData, final String payloadKeyBlob,
			final String staticVector, final String messageVector, final String deviceIdDuringActivation) {
		return executeWithErrorHandling(() -> new Aal2VascoResponseMessageActivation(
				aal2Wrap.AAL2GenMessageActivation2(vascoData, payloadKeyBlob, params, staticVector, messageVector,
						deviceIdDuringActivation)));
	}

	@Override
	public int aal2VerifyMessageSignature(final byte[] vascoData, final int mode, final String code,
			final String message, final int mode2) {
		return executeWithErrorHandling(() -> aal2Wrap.AAL2VerifyMessageSignature(vascoData, params, mode, code,
				message, mode2));
	}

	@Override
	public VascoResponseDeviceCode aal2VerifyDeviceCode(byte[] vascoData, String challenge, String code) {
		// A null library result is not treated as an error here: the adapter reports isSuccess
		// false, and its getters throw if they are called.
		return executeWithErrorHandling(
				() -> new Aal2VascoResponseDeviceCode(aal2Wrap.AAL2VerifyDeviceCode(vascoData, params, challenge, code)));
	}

	@Override
	public String aal2GenMessageRequest(String payloadKeyBlob, String messageVector, String message) {
		return executeWithErrorHandling(
				() -> aal2Wrap.AAL2GenMessageRequest(payloadKeyBlob, params, messageVector, message));
	}

	@Override
	public String aal2ProcMessageInformation(String payloadKeyBlob, String ciphertext) {
		return executeWithErrorHandling(() -> aal2Wrap.AAL2ProcMessageInformation(payloadKeyBlob, params, ciphertext));
	}

	/**
	 * Catches only UnsatisfiedLinkError, which is raised when the native code cannot be linked.
	 * Other exceptions and errors from the library pass through without being logged.
	 */
	private static <T> T executeWithErrorHandling(Supplier<T> supplier) {
		try {
			return supplier.get();
		} catch (UnsatisfiedLinkError e) {
			LOG.fatal(LogTypes.EXTERNAL_SERVICE_ACCESS, "Native Vasco library not found");
			// The original error is rethrown so the caller still fails; there is no fallback.
			throw e;
		}
	}

}
