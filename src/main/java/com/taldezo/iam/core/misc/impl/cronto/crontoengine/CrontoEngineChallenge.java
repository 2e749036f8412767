/*
 * Wraps a Cronto engine challenge with the parameters it was built from, renders its cryptogram as
 * a PNG string, checks responses and transaction signatures, and persists itself as mapped values.
 * Only the parameters and an optional challenge token ID are stored. Demapify rebuilds the engine
 * challenge from the parameters through CrontoEngineUtils and then restores the token ID. Because
 * the token ID doubles as the online-validation flag, setting or clearing it changes
 * isOnlineValidation.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.util.ImageUtils;

import cronto.crontosign.exceptions.CSException;
import cronto.crontosign.server.engine.Challenge;
import cronto.crontosign.server.engine.NotificationChallenge;
import cronto.crontosign.server.engine.TransactionChallenge;

import java.awt.image.BufferedImage;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.Validate;

@Getter
@EqualsAndHashCode
public final class CrontoEngineChallenge implements CrontoChallenge {

	private static final String PARAMETERS_KEY = "parameters";
	private static final String TOKEN_ID_KEY = "tokenId";

	// the engine challenge is rebuilt from the parameters, so it is not part of equality
	@EqualsAndHashCode.Exclude
	private final Challenge challenge;
	private final CrontoEngineChallengeParameters parameters;
	/**
	 * This field is not final and is not excluded from equality, so equals and hashCode change
	 * when the token ID is set or cleared.
	 */
	private Optional<String> challengeTokenId = Optional.empty();

	public CrontoEngineChallenge(Challenge challenge, CrontoEngineChallengeParameters parameters) {
		this.challenge = challenge;
		this.parameters = parameters;
	}

	@Override
	public Cryptogram getCryptogramForScreen() {
		return new Cryptogram(ImageUtils.imageAsString(generateCryptogram(), ImageUtils.ImageFormat.PNG));
	}

	private BufferedImage generateCryptogram() {
		try {
			// Notification challenges use their own no-argument cryptogram call, while every other
			// challenge type uses the generic call with true.
			if (challenge instanceof NotificationChallenge notificationChallenge) {
				return notificationChallenge
						.generateCryptogram()
						.generateImage(false);
			} else {
				return challenge.generateCryptogram(true)
						.generateImage(false);
			}
		} catch (CSException e) {
			// Checked engine exceptions are rethrown as an unchecked FailureException that keeps
			// the cause.
			throw new FailureException("Error creating challenge cryptogram: " + e.getMessage(), e);
		}
	}

	public CrontoEngineResponse getResponseFromCode(String code) {
		return CrontoEngineResponse.createCrontoEngineResponse(challenge, code);
	}

	public String generateImageData() {
		// Validate throws IllegalArgumentException for any non-transaction challenge before the
		// engine is called.
		Validate.isInstanceOf(TransactionChallenge.class, challenge, "Misuse of method. Can only be used with transaction challenges.");

		try {
			// Passing false to encodeHex gives uppercase hex, so the bytes 0x0A and 0xFF become
			// "0AFF".
			return String.valueOf(Hex.encodeHex(((TransactionChallenge) challenge).genImageData(), false));
		} catch (CSException e) {
			throw new FailureException("Could not generate image data." + e.getMessage(), e);
		}
	}

	public boolean validateSignature(CrontoOtp signature) {
		Validate.isInstanceOf(TransactionChallenge.class, challenge, "Misuse of method. Can only be used with transaction challenges.");

		try {
			// The OTP text is parsed by the engine and only its validity is returned; a response
			// that makes the parser throw becomes a FailureException rather than false.
			return challenge.parseResponse(signature.getOtp()).isValid();
		} catch (CSException e) {
			throw new FailureException("Could not verify transaction signature." + e.getMessage(), e);
		}
	}

	@Override
	public boolean isOnlineValidation() {
		return challengeTokenId.isPresent();
	}

	@Override
	public UserId getUserId() {
		// Throws NoSuchElementException when the parameters carry no user ID.
		return parameters.userId().orElseThrow();
	}

	@Override
	public Optional<String> getRawChallengeString() {
		return Optional.empty();
	}

	public String getNonce() {
		return parameters.nonce();
	}

	public void setChallengeTokenId(String id) {
		challengeTokenId = Optional.of(id);
	}

	public void clearChallengeTokenId() {
		challengeTokenId = Optional.empty();
	}

	@Override
	public MapifiedValues mapify() {
		return MapifiedValuesBuilder.mapifiedValues()
				.put(PARAMETERS_KEY, CrontoChallengeParameterMapificationUtils.mapifyParameters(parameters))
				.putIfPresent(TOKEN_ID_KEY, challengeTokenId)
				.build();
	}

	public static CrontoEngineChallenge demapify(MapifiedValues values) {
		CrontoEngineChallengeParameters parameters = values.demapifyValue(PARAMETERS_KEY, CrontoChallengeParameterMapificationUtils::demapifyParameters);
		// The cast requires the utility to return this class for these parameters. The token ID is
		// applied afterwards because it is not part of the parameters.
		CrontoEngineChallenge challenge = (CrontoEngineChallenge) CrontoEngineUtils.createChallengeFromParameters(parameters);
		values.<String>getOptional(TOKEN_ID_KEY)
				.ifPresent(challenge::setChallengeTokenId);

		return challenge;
	}

}
