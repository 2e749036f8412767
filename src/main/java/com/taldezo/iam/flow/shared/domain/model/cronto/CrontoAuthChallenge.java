/*
 * Holds a Cronto authentication challenge as a flow-step result: the cryptogram image in Base64,
 * optional secure-channel challenge and push login id, the online and push flags, and the push
 * devices. mapify writes it as keyed values and demapify reads it back from the same keys.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Authentication challenge in case of a cronto token.
 */
@Value
@Builder
public class CrontoAuthChallenge implements StepResultData {

	/**
	 * Keys shared by mapify and demapify; renaming one stops values written under the old key from
	 * being read back.
	 */
	private static final String CRYPTOGRAM_KEY = "cryptogram";
	private static final String CHALLENGE_KEY = "challenge";
	private static final String ONLINE_KEY = "online";
	private static final String PUSH_KEY = "push";
	private static final String LOGIN_ID_KEY = "loginId";
	private static final String DEVICES_KEY = "devices";

	String base64Cryptogram;
	Optional<String> secureChannelChallenge;
	boolean onlineValidation;
	boolean pushed;
	Optional<String> pushLoginId;
	/**
	 * Lombok's NonNull makes build() throw on a null list, while an empty list is accepted.
	 */
	@NonNull
	List<CrontoPushDevice> pushDevices;

	/**
	 * Copies every field except the two method flags, e.g. a method that is online and push sets
	 * both true while cryptogram and devices stay unchanged.
	 */
	public CrontoAuthChallenge withUpdatedMethod(CrontoChallengeResult.CrontoMethod method) {
		return builder()
			.base64Cryptogram(base64Cryptogram)
			.secureChannelChallenge(secureChannelChallenge)
			.onlineValidation(method.isOnlineValidation())
			.pushed(method.isPush())
			.pushLoginId(pushLoginId)
			.pushDevices(pushDevices)
			.build();
	}

	/**
	 * Absent optionals are skipped and an empty device list is left out, so a challenge without
	 * push devices yields no devices key.
	 */
	public MapifiedValues mapify() {
		return MapifiedValuesBuilder.mapifiedValues()
			.put(CRYPTOGRAM_KEY, base64Cryptogram)
			.putIfPresent(CHALLENGE_KEY, secureChannelChallenge)
			.put(ONLINE_KEY, onlineValidation)
			.put(PUSH_KEY, pushed)
			.putIfPresent(LOGIN_ID_KEY, pushLoginId)
			.putIfNotEmpty(DEVICES_KEY, pushDevices.stream().map(CrontoPushDevice::mapify).toList())
			.build();
	}

	public static CrontoAuthChallenge demapify(MapifiedValues values) {
		return builder()
			.base64Cryptogram(values.get(CRYPTOGRAM_KEY))
			.secureChannelChallenge(values.getOptional(CHALLENGE_KEY))
			.onlineValidation(values.get(ONLINE_KEY))
			.pushed(values.get(PUSH_KEY))
			.pushLoginId(values.getOptional(LOGIN_ID_KEY))
			.pushDevices(values.demapifyList(DEVICES_KEY, CrontoPushDevice::demapify))
			.build();
	}

}
