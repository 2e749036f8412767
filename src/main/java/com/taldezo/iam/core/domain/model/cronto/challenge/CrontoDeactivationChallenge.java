package com.taldezo.iam.core.domain.model.cronto.challenge;

import com.taldezo.iam.core.misc.cronto.Cryptogram;

import java.util.Optional;

/**
 * Represents deactivation data sent to the client for the deactivation step.
 */
public interface CrontoDeactivationChallenge {

	/**
	 * Gets the cryptogram to be displayed on the screen.
	 *
	 * @return the cryptogram
	 */
	Cryptogram getCryptogramForScreen();

	/**
	 * Gets the deactivation challenge string that would be received by scanning the cryptogram (using the front
	 * camera of the device)
	 *
	 * @return an optional string or an empty optional if not known
	 */
	Optional<String> getRawChallengeString();
}
