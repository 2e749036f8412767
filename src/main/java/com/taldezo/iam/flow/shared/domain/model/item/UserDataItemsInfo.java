/*
 * Holds the item infos of a step result and makes them mapifiable, delegating each element to
 * UserDataItemInfoMapificationUtil in both directions.
 */
package com.taldezo.iam.flow.shared.domain.model.item;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;

import lombok.Value;

import java.util.Collection;

/**
 * Lombok makes the field private and final and adds an all-arguments constructor and a getter.
 */
@Value
public class UserDataItemsInfo implements StepResultDataCollection<UserDataItemInfo<?>>, Mapifiable {

	private static final String ELEMENTS_KEY = "elements";

	Collection<UserDataItemInfo<?>> elements;

	@Override
	public MapifiedValues mapify() {
		// An empty collection writes no elements key; demapify reads the same key back as a list.
		return MapifiedValuesBuilder.mapifiedValues()
				.putIfNotEmpty(ELEMENTS_KEY, MapificationUtils
						.mapifyCollection(elements, UserDataItemInfoMapificationUtil::mapifyUserDataItemInfo))
				.build();
	}

	public static UserDataItemsInfo demapify(MapifiedValues values) {
		return new UserDataItemsInfo(
				values.demapifyList(ELEMENTS_KEY, UserDataItemInfoMapificationUtil::demapifyUserDataItemInfo));
	}
}
