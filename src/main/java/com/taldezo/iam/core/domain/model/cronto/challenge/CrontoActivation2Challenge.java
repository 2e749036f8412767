package com.taldezo.iam.core.domain.model.cronto.challenge;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.core.misc.cronto.Cryptogram;

import java.util.Optional;

/**
 * Represents activation data sent to the client for the 2 step activation.
 *
 * @see CrontoActivation1Challenge
 */
public interface CrontoActivation2Challenge extends Mapifiable {

	/**
	 * Gets the cryptogram to be displayed on the screen.
	 *
	 * @return the cryptogram
	 */
	Cryptogram getCryptogramForScreen();

	/**
	 * Gets the activation challenge string that would be received by scanning the first cryptogram (using the front
	 * camera of the device)
	 *
	 * @return an optional string or an empty optional if not known
	 */
	Optional<String> getRawChallengeString();
}
