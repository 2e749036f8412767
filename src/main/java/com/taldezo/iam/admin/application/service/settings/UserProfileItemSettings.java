package com.taldezo.iam.admin.application.service.settings;

import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemDetails;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This represents a column in the user list.
 * 
 * This is used by the REST {@link UserListSettings}.
 */
@Builder
@Getter
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UserProfileItemSettings {

	/**
	 * Name of the details' type constant, taken with name(), so the client receives a plain
	 * string.
	 */
	private String type;
	/** Client-safe name of the profile item. */
	private String name;
	/** Translation key for the profile item's display name. */
	private String resourceKey;
	/**
	 * Copied as is from the column configuration.
	 */
	private boolean optional;
	/** Default value to set before the user has input any value. */
	private String prefill;
	/** Whether the profile item may be changed (excluding read-only). */
	private boolean modifiable;
	/** Whether the user list may be sorted by this data. */
	private boolean sortable;
	/** Available options for the profile item. */
	private List<String> options;
	/** Whether the options are resource keys */
	private boolean optionsAreResourceKeys;
	/**
	 * Prefix to turn the values contained in {@link #options} into resource keys by adding a
	 * {@link #resourceKeyPrefix} to each of them
	 */
	private String resourceKeyPrefix;


	/**
	 * @param modifiableColumn Configuration for the user list column.
	 * @param userContextData User context data.
	 * @return Model representing the column with user-specific profile item data.
	 */
	private static UserProfileItemSettings of(UserProfileItemDetails modifiableColumn, Map<String, Object> userContextData) {
		// prefill is null when the column has no prefill provider. modifiable is decided by the
		// column for the given context data, so the same column can differ between users.
		return UserProfileItemSettings.builder()
				.type(modifiableColumn.getType().name())
				.name(modifiableColumn.getName())
				.resourceKey(modifiableColumn.getResourceKey())
				.optional(modifiableColumn.isOptional())
				.prefill(modifiableColumn.getPrefill().map(ValueProvider::getValue).orElse(null))
				.modifiable(modifiableColumn.isModifiable(userContextData))
				.sortable(modifiableColumn.isSortable())
				.options(modifiableColumn.getOptions())
				.optionsAreResourceKeys(modifiableColumn.isOptionsAreResourceKeys())
				.resourceKeyPrefix(modifiableColumn.getResourceKeyPrefix())
				.build();
	}

	/**
	 * @param modifiableColumns Configuration for the columns.
	 * @param userContextData User context data.
	 * @return Models representing the columns with user-specific profile item data.
	 */
	public static List<UserProfileItemSettings> createWithUserData(List<UserProfileItemDetails> modifiableColumns, Map<String, Object> userContextData) {
		// Gives one entry per configured column, in configuration order. Modifiability is
		// evaluated against the given user's context data.
		return modifiableColumns.stream().map(column -> of(column, userContextData)).collect(Collectors.toList());
	}

	/**
	 * @param modifiableColumns Configuration for the columns.
	 * @return Models representing the generic columns, without user-specific data.
	 */
	public static List<UserProfileItemSettings> createGeneric(List<UserProfileItemDetails> modifiableColumns) {
		// The empty map means modifiability is decided without any user context. The result
		// depends only on the column configuration.
		return modifiableColumns.stream().map(column -> of(column, Map.of())).collect(Collectors.toList());
	}
}
