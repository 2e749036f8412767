/*
 * Converts UserDataItemInfo objects to MapifiedValues maps and back, using fixed key names shared
 * by both directions. Nested current values and validation infos go through the shared Mapifier,
 * while the item type gets its own encoding so enum-based and other types can both be restored.
 */
package com.taldezo.iam.flow.shared.domain.model.item;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfoFactory;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemType;

public final class UserDataItemInfoMapificationUtil {

	private static final String NAME_KEY = "name";
	private static final String TYPE_KEY = "type";
	private static final String CURRENT_VALUE_KEY = "currentValue";
	private static final String REQUIRED_KEY = "required";
	private static final String VALIDATION_INFO_KEY = "validationInfo";
	private static final String ALLOWED_VALUES_KEY = "allowedValues";
	private static final String TYPE_IS_SENSITIVE_KEY = "sensitive";
	private static final String TYPE_ID_KEY = "id";
	private static final String INPUT_PURPOSE_KEY = "inputPurpose";

	private UserDataItemInfoMapificationUtil() {
		// prevent instantiation
	}

	/**
	 * Name is always written; type, current value, required flag and input purpose only when
	 * present; validation infos and allowed values only when not empty, so an item with nothing
	 * else set maps to just its name.
	 */
	public static <T> MapifiedValues mapifyUserDataItemInfo(UserDataItemInfo<T> info) {
		return MapifiedValuesBuilder.mapifiedValues()
				.put(NAME_KEY, info.getName())
				.putIfPresent(TYPE_KEY, info.getType().map(UserDataItemInfoMapificationUtil::mapifyType))
				.putIfPresent(CURRENT_VALUE_KEY, info.getCurrentValue().map(Mapifier.getInstance()::mapify))
				.putIfPresent(REQUIRED_KEY, info.getRequired())
				.putIfNotEmpty(VALIDATION_INFO_KEY,
						MapificationUtils.mapifyCollection(info.getValidationInfos(), Mapifier.getInstance()::mapify))
				.putIfNotEmpty(ALLOWED_VALUES_KEY, info.getAllowedValues())
				.putIfPresent(INPUT_PURPOSE_KEY, info.getInputPurpose())
				.build();
	}

	public static <T> UserDataItemInfo<T> demapifyUserDataItemInfo(MapifiedValues values) {
		// Reads each key with the accessor matching how mapify wrote it, so the key constants must
		// stay identical in both methods.
		return UserDataItemInfoFactory.restoreUserDataItemInfo(values.get(NAME_KEY),
				values.demapifyOptional(TYPE_KEY, UserDataItemInfoMapificationUtil::demapifyType),
				values.demapifyOptional(CURRENT_VALUE_KEY, Mapifier.getInstance()::demapify),
				values.getOptional(REQUIRED_KEY),
				values.demapifyList(VALIDATION_INFO_KEY, Mapifier.getInstance()::demapify),
				values.getList(ALLOWED_VALUES_KEY),
				values.getOptional(INPUT_PURPOSE_KEY));
	}

	private static MapifiedValues mapifyType(UserDataItemType type) {
		// special handling for the case of enum types
		if (type instanceof Enum) {
			return MapificationUtils.mapifyEnum((Enum<?>) type);
		}

		return MapifiedValuesBuilder.mapifiedValues()
				.put(TYPE_ID_KEY, type.getId())
				.put(TYPE_IS_SENSITIVE_KEY, type.isSensitive())
				.build();
	}

	private static UserDataItemType demapifyType(MapifiedValues values) {
		// A map with an enumName key is restored as an enum; any other map becomes an anonymous
		// type that reads id and sensitive from the map on each call rather than copying them.
		if (values.containsKey("enumName")) {
			return MapificationUtils.demapifyEnum(values);
		} else {
			return new UserDataItemType() {

				@Override
				public String getId() {
					return values.get(TYPE_ID_KEY);
				}

				@Override
				public boolean isSensitive() {
					return values.get(TYPE_IS_SENSITIVE_KEY);
				}
			};
		}
	}
}
