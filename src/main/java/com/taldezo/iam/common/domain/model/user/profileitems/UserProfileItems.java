/*
 * Holds the profile items shown in list and detail views and indexes their union by item name.
 * Callers use the index to find the item for a context-data field or to collect the mandatory
 * items. The index is built once in the constructor, so both lists must be complete when they are
 * passed in.
 */
package com.taldezo.iam.common.domain.model.user.profileitems;

import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.Getter;

public class UserProfileItems {
	@Getter
	private final List<UserProfileItemDetails> listProfileItems;
	@Getter
	private final List<UserProfileItemDetails> detailProfileItems;
	@Getter
	private final Map<String, UserProfileItemDetails> byContextData;

	public UserProfileItems(List<UserProfileItemDetails> listProfileItems,
			List<UserProfileItemDetails> detailProfileItems) {
		this.listProfileItems = listProfileItems;
		this.detailProfileItems = detailProfileItems;
		this.byContextData = buildMap();
	}

	private Map<String, UserProfileItemDetails> buildMap() {
		// distinct() uses the name-only equality of items, so an item in both lists is kept once
		// and no two remaining items share a name, which keeps toMap from failing on a duplicate
		// key.
		return Stream.concat(listProfileItems.stream(), detailProfileItems.stream())
				.distinct()
				.collect(toMap(UserProfileItemDetails::getName, Function.identity()));
	}

	public static UserProfileItems empty() {
		return new UserProfileItems(ImmutableList.of(), ImmutableList.of());
	}

	public Optional<UserProfileItemDetails> forContextData(String contextDataField) {
		return Optional.ofNullable(byContextData.get(contextDataField));
	}

	/**
	 * Draws from the merged index, so each required item appears once even if it is in both lists.
	 */
	public Set<UserProfileItemDetails> getRequiredProfileItems() {
		return byContextData.values().stream()
				.filter(p -> !p.isOptional())
				.collect(toSet());
	}

}
