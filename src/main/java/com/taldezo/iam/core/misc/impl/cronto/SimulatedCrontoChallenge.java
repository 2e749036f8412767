/*
 * Implements a Cronto challenge for simulation that carries a ready-made cryptogram, an optional
 * raw challenge string and an online or offline flag, and round-trips them through mapped values.
 * Each factory fixes the flag, and mapify and demapify must agree on the same keys.
 */
package com.taldezo.iam.core.misc.impl.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.Cryptogram;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
public final class SimulatedCrontoChallenge implements CrontoChallenge {

	/**
	 * These keys are shared by mapify and demapify, so renaming one stops stored values from being
	 * read back.
	 */
	private static final String CRYPTOGRAM_KEY = "cryptogram";
	private static final String CHALLENGE_KEY = "challenge";
	private static final String ONLINE_KEY = "online";

	private final Cryptogram cryptogram;
	@Getter
	private final Optional<String> rawChallengeString;
	@Getter
	private final boolean isOnlineValidation;

	public static SimulatedCrontoChallenge createOfflineCrontoChallenge(
			Cryptogram cryptogram,
			Optional<String> challengeString) {
		return new SimulatedCrontoChallenge(cryptogram, challengeString, false);
	}

	public static SimulatedCrontoChallenge createOnlineCrontoChallenge(
			Cryptogram cryptogram,
			Optional<String> challengeString) {
		return new SimulatedCrontoChallenge(cryptogram, challengeString, true);
	}

	@Override
	public Cryptogram getCryptogramForScreen() {
		return cryptogram;
	}

	@Override
	public Optional<String> getChallengeTokenId() {
		// A simulated challenge has no token ID, so this is always empty.
		return Optional.empty();
	}

	@Override
	public UserId getUserId() {
		// The user ID is the same fixed value for every simulated challenge.
		return UserId.userId("Simulation");
	}

	@Override
	public MapifiedValues mapify() {
		// The challenge entry is written only when the string is present, which is why demapify
		// reads it back as an optional.
		return MapifiedValuesBuilder.mapifiedValues()
				.put(CRYPTOGRAM_KEY, cryptogram.base64image())
				.putIfPresent(CHALLENGE_KEY, rawChallengeString)
				.put(ONLINE_KEY, isOnlineValidation)
				.build();
	}

	public static SimulatedCrontoChallenge demapify(MapifiedValues values) {
		// The cryptogram is rebuilt from its stored base64 image text, and the flag is restored
		// directly instead of going through a factory.
		return new SimulatedCrontoChallenge(
				values.simpleValue(CRYPTOGRAM_KEY, Cryptogram::new),
				values.getOptional(CHALLENGE_KEY),
				values.get(ONLINE_KEY));
	}

}
