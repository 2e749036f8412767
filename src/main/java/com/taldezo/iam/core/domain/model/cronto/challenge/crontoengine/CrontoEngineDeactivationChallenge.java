/*
 * Wraps an engine deactivation challenge so the client can be shown its cryptogram as a PNG image
 * string, while no raw challenge string is ever offered.
 */
package com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine;

import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.misc.cronto.Cryptogram;

import cronto.crontosign.server.engine.Challenge;
import cronto.crontosign.server.engine.DeactivationChallenge;

import lombok.AllArgsConstructor;

import java.util.Optional;

@AllArgsConstructor
public final class CrontoEngineDeactivationChallenge implements CrontoDeactivationChallenge {

	private final DeactivationChallenge challenge;

	@Override
	public Cryptogram getCryptogramForScreen() {
		// Rendering errors from the engine surface as a FailureException from the shared helper.
		return CrontoEngineCryptogram.createCryptogramForScreen((Challenge) challenge);
	}

	@Override
	public Optional<String> getRawChallengeString() {
		// Callers must handle the empty case.
		return Optional.empty();
	}
}
