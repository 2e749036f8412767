package com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.util.ImageUtils;

import cronto.crontosign.exceptions.CSException;
import cronto.crontosign.server.engine.Challenge;
import cronto.crontosign.server.engine.NotificationChallenge;

import java.awt.image.BufferedImage;

/**
 * Creates cryptograms as used by CRONTO in multiple business cases.
 */
final class CrontoEngineCryptogram {

	/**
	 * Creates a cryptogram that can be displayed on a screen.
	 *
	 * @param challenge the CRONTO engine challenge.
	 * @return a cryptogram that can be displayed on a screen.
	 */
	static Cryptogram createCryptogramForScreen(Challenge challenge) {
		try {
			// Notification challenges use their own no-argument cryptogram generation. All other
			// challenges go through generateCryptogram(true).
			if (challenge instanceof NotificationChallenge notificationChallenge) {
				return asCryptogram(notificationChallenge.generateCryptogram().generateImage(false));
			} else {
				// generateImage(false) gives the screen image, while the printing variant passes
				// true.
				return asCryptogram(challenge.generateCryptogram(true).generateImage(false));
			}
		} catch (CSException e) {
			// CSException is wrapped in an unchecked FailureException, so the interface getters
			// need no throws clause.
			throw new FailureException("Error creating challenge cryptogram: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a cryptogram for printing or for high resolution scanning.
	 *
	 * @param challenge the CRONTO engine challenge.
	 * @return a cryptogram for printing or for high resolution scanning.
	 */
	static Cryptogram createCryptogramForPrinting(Challenge challenge) {
		try {
			return asCryptogram(challenge.generateCryptogram(true).generateImage(true));
		} catch (CSException e) {
			throw new FailureException("Error creating challenge cryptogram: " + e.getMessage(), e);
		}
	}

	private static Cryptogram asCryptogram(BufferedImage image) {
		// The image is encoded as a PNG string for transport to the client.
		return new Cryptogram(ImageUtils.imageAsString(image, ImageUtils.ImageFormat.PNG));
	}

	private CrontoEngineCryptogram() {
		// This blocks instantiation, even through reflection.
		throw new AssertionError();
	}

}
