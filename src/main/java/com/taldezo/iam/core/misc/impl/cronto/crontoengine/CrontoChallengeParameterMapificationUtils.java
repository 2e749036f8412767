/*
 * Converts Cronto engine challenge parameters to and from a nested MapifiedValues map, with the
 * transaction information kept as its own inner map under one key. mapifyParameters writes each
 * field under a fixed string key and hands the information to mapifyInformation.
 * demapifyParameters reads the same keys back and hands the inner map to demapifyInformation. The
 * key constants are the only contract between writer and reader, and the class holds no state.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;

import java.util.stream.Collectors;

public final class CrontoChallengeParameterMapificationUtils {

	/**
	 * Both directions use these constants, so renaming one changes the key for writing and reading
	 * alike, and maps built under the old name no longer match.
	 */
	private static final String USER_ID_KEY = "userId";
	private static final String SERVICE_CODE_KEY = "serviceCode";
	private static final String TYPE_KEY = "type";
	private static final String NONCE_KEY = "nonce";
	private static final String USER_KEY_KEY = "userKey";
	private static final String ACCOUNT_ID_KEY = "accountId";
	private static final String INFORMATION_KEY = "information";
	/**
	 * These four keys live only inside the nested information map, so they cannot clash with the
	 * top-level keys.
	 */
	private static final String INFO_DETAILS_KEY = "details";
	private static final String INFO_AMOUNT_KEY = "amount";
	private static final String INFO_CURRENCY_KEY = "currency";
	private static final String INFO_LABEL_KEY = "label";
	private static final String SERVER_DEVICE_ID_KEY = "serverDeviceId";
	private static final String URL_INDEX_KEY = "urlIndex";
	private static final String DEVICE_IDS_KEY = "deviceIds";

	/**
	 * Optional parameters are written only when present, and device ids only when non-empty.
	 * demapifyParameters reads each key back the same way, so both methods must change together.
	 */
	public static MapifiedValues mapifyParameters(CrontoEngineChallengeParameters parameters) {
		// The type is stored by its enum name, user and account ids as their raw values, and each
		// device id as its internal id, so the map holds only plain values and nested maps.
		return MapifiedValuesBuilder.mapifiedValues()
				.putIfPresent(USER_ID_KEY, parameters.userId().map(UserId::getValue))
				.putIfPresent(SERVICE_CODE_KEY, parameters.serviceCode())
				.put(TYPE_KEY, parameters.type().name())
				.put(NONCE_KEY, parameters.nonce())
				.put(USER_KEY_KEY, parameters.userKey())
				.putIfPresent(ACCOUNT_ID_KEY, parameters.accountId().map(CrontoEngineAccountId::getId))
				.putIfPresent(INFORMATION_KEY, parameters.information().map(CrontoChallengeParameterMapificationUtils::mapifyInformation))
				.putIfPresent(SERVER_DEVICE_ID_KEY, parameters.serverDeviceId())
				.putIfPresent(URL_INDEX_KEY, parameters.urlIndex())
				.putIfNotEmpty(DEVICE_IDS_KEY, parameters.deviceIds()
						.stream()
						.map(CrontoEngineDeviceId::getInternalId)
						.toList())
				.build();
	}

	/**
	 * Details is always written; amount, currency and label only when present.
	 */
	private static MapifiedValues mapifyInformation(CrontoTransactionInformation info) {
		return MapifiedValuesBuilder.mapifiedValues()
				.put(INFO_DETAILS_KEY, info.getDetails())
				.putIfPresent(INFO_AMOUNT_KEY, info.getAmount())
				.putIfPresent(INFO_CURRENCY_KEY, info.getCurrency())
				.putIfPresent(INFO_LABEL_KEY, info.getAmountLabel())
				.build();
	}

	/**
	 * The constructor is positional. Here the url index comes before the information, unlike the
	 * order in mapifyParameters. Device ids come back as a set, so duplicates in the stored list
	 * collapse into one.
	 */
	public static CrontoEngineChallengeParameters demapifyParameters(MapifiedValues values) {
		// The type is read back with the enum's valueOf, so a stored name that no longer matches a
		// constant throws IllegalArgumentException. Device ids written with getInternalId are read
		// back with parseFromString, so those two methods must agree on the format.
		return new CrontoEngineChallengeParameters(
				values.transformOptional(USER_ID_KEY, UserId::userId),
				values.getOptional(SERVICE_CODE_KEY),
				values.<String, CrontoEngineChallengeParameters.CrontoEngineChallengeType>simpleValue(TYPE_KEY, CrontoEngineChallengeParameters.CrontoEngineChallengeType::valueOf),
				values.get(NONCE_KEY),
				values.get(USER_KEY_KEY),
				values.<String, CrontoEngineAccountId>transformOptional(ACCOUNT_ID_KEY, CrontoEngineAccountId::new),
				values.getOptional(URL_INDEX_KEY),
				values.demapifyOptional(INFORMATION_KEY, CrontoChallengeParameterMapificationUtils::demapifyInformation),
				values.getOptional(SERVER_DEVICE_ID_KEY),
				values.<String>getList(DEVICE_IDS_KEY)
						.stream()
						.map(CrontoEngineDeviceId::parseFromString)
						.collect(Collectors.toSet()));
	}

	/**
	 * Details is read with get because mapifyInformation always writes it, while absent amount,
	 * currency or label come back as empty Optionals.
	 */
	private static CrontoTransactionInformation demapifyInformation(MapifiedValues values) {
		return CrontoTransactionInformation.builder()
				.details(values.get(INFO_DETAILS_KEY))
				.amount(values.getOptional(INFO_AMOUNT_KEY))
				.currency(values.getOptional(INFO_CURRENCY_KEY))
				.amountLabel(values.getOptional(INFO_LABEL_KEY))
				.build();
	}

	/**
	 * The private constructor leaves the static methods as the only way to use this class.
	 */
	private CrontoChallengeParameterMapificationUtils() {
		// not used
	}

}
