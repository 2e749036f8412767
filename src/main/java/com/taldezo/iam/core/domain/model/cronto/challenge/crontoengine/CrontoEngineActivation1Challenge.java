package com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation1Challenge;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoChallengeParameterMapificationUtils;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineChallengeParameters;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineResponse;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineUtils;

import cronto.crontosign.server.engine.ActivationChallenge;

import lombok.Value;

import java.util.Optional;

/**
 * This class represents challenge data for the CRONTO activation that is sent to the client.
 */
@Value
public class CrontoEngineActivation1Challenge implements CrontoActivation1Challenge {

	private ActivationChallenge challenge;
	/**
	 * Only these parameters are mapified. demapify rebuilds the engine challenge from them, so the
	 * parameters must carry everything needed to recreate it.
	 */
	private CrontoEngineChallengeParameters parameters;

	/**
	 * Gets the nonce that was created during this step (can be used for logging)
	 *
	 * @return the nonce.
	 */
	public String getNonce() {
		return parameters.nonce();
	}

	@Override
	public Cryptogram getCryptogramForScreen() {
		return CrontoEngineCryptogram.createCryptogramForScreen(challenge);
	}

	@Override
	public Cryptogram getCryptogramForPrinting() {
		return CrontoEngineCryptogram.createCryptogramForPrinting(challenge);
	}

	/**
	 * Gets a response object that can be used to respond to the cronto challenge.
	 *
	 * @param code the OTP to be used to unlock CRONTO Sign.
	 * @return a response object that can be used to respond to the cronto challenge.
	 */
	public CrontoEngineResponse getResponseFromCode(CrontoOtp code) {
		// The code must not be null, because its OTP is read before the engine response is built.
		return CrontoEngineResponse.createCrontoEngineResponse(challenge, code.getOtp());
	}

	@Override
	public Optional<String> getRawChallengeString() {
		// This engine never provides the raw scanned string, so this is always empty.
		return Optional.empty();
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
	public static CrontoEngineActivation1Challenge demapify(MapifiedValues values) {
		// The cast only succeeds if the stored parameters describe a step 1 activation. Other
		// parameters produce a different challenge type and throw ClassCastException.
		return (CrontoEngineActivation1Challenge) CrontoEngineUtils
				.createChallengeFromParameters(CrontoChallengeParameterMapificationUtils.demapifyParameters(values));
	}
}
