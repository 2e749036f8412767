package com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation2Challenge;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoChallengeParameterMapificationUtils;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineChallengeParameters;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineResponse;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineUtils;

import cronto.crontosign.server.engine.Activation2StepChallenge;

import lombok.AllArgsConstructor;
import lombok.Value;

import java.util.Optional;

/**
 * This class represents challenge data for the CRONTO activation that is sent to the client.
 */
@Value
@AllArgsConstructor
public class CrontoEngineActivation2Challenge implements CrontoActivation2Challenge {

	private Activation2StepChallenge challenge;
	/**
	 * Only these parameters are persisted. The engine challenge is recreated from them in
	 * demapify.
	 */
	private CrontoEngineChallengeParameters parameters;

	@Override
	public Cryptogram getCryptogramForScreen() {
		return CrontoEngineCryptogram.createCryptogramForScreen(challenge);
	}

	/**
	 * Gets a response object that can be used to respond to the cronto challenge.
	 *
	 * @param code the OTP to be used to unlock CRONTO Sign.
	 * @return a response object that can be used to respond to the cronto challenge.
	 */
	public CrontoEngineResponse getResponseFromCode(CrontoOtp code) {
		return CrontoEngineResponse.createCrontoEngineResponse(challenge, code.getOtp());
	}

	@Override
	public Optional<String> getRawChallengeString() {
		// This engine never exposes the raw challenge string, so this is always empty.
		return Optional.empty();
	}

	/**
	 * Gets the nonce that was created during this step (can be used for logging)
	 *
	 * @return the nonce.
	 */
	public String getNonce() {
		return parameters.nonce();
	}

	/**
	 * Gets the CRONTO server device ID. This value was generated during the 1st step and can be used for logging.
	 *
	 * @return the server device ID.
	 */
	public String getServerDeviceId() {
		// This throws NoSuchElementException when the parameters lack a server device ID. Step 2
		// parameters are expected to carry the ID generated in step 1.
		return parameters.serverDeviceId().orElseThrow();
	}

	@Override
	public MapifiedValues mapify() {
		return CrontoChallengeParameterMapificationUtils.mapifyParameters(parameters);
	}

	/**
	 * Demapifies this object.
	 *
	 * @param values the values to demapify.
	 * @return the challenge.
	 */
	public static CrontoEngineActivation2Challenge demapify(MapifiedValues values) {
		// The cast holds only when the demapified parameters describe a step 2 activation.
		// Otherwise ClassCastException is thrown.
		return (CrontoEngineActivation2Challenge) CrontoEngineUtils
				.createChallengeFromParameters(CrontoChallengeParameterMapificationUtils.demapifyParameters(values));
	}
}
