/*
 * Builds the user list page settings from the users configuration, the query settings and the list
 * profile items. Search defaults, paging and sorting are copied from configuration. The two
 * advanced login filters contribute their default values only when a filter of exactly that class
 * is configured. Profile item columns are built with an empty context map, so no single user's
 * data shapes them, and settings are never empty.
 */
package com.taldezo.iam.admin.application.service.settings.provider;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.SimpleLatestLoginAttemptFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.SimpleLatestSuccessfulLoginFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.UserSearchFilter;
import com.taldezo.iam.admin.application.service.SettingsProvider;
import com.taldezo.iam.admin.application.service.settings.Settings;
import com.taldezo.iam.admin.application.service.settings.UserListSettings;
import com.taldezo.iam.admin.application.service.settings.UserListSettings.UserListSettingsBuilder;
import com.taldezo.iam.admin.application.service.settings.UserProfileItemSearchItem;
import com.taldezo.iam.admin.application.service.settings.UserProfileItemSettings;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.common.application.query.QuerySettings;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItems;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;

import lombok.AllArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Provides settings for the user list. No user-specific data is included.
 */
@AllArgsConstructor
public class UserListSettingsProvider implements SettingsProvider {

	private final UsersConfiguration config;
	/**
	 * Supplies the user list columns through getListProfileItems.
	 */
	private final UserProfileItems profileItems;
	/**
	 * Only asked whether case-insensitive context data search is allowed.
	 */
	private final QuerySettings querySettings;

	@Override
	public AdminappPage page() {
		return AdminappPage.USER_LIST;
	}

	@Override
	public Optional<Settings> getSettings() {
		// Both lookups go through getAdvancedFilter; an absent filter leaves the corresponding
		// builder field unset.
		Optional<SimpleLatestSuccessfulLoginFilter> latestSuccessFulLogin = getAdvancedFilter(SimpleLatestSuccessfulLoginFilter.class);
		Optional<SimpleLatestLoginAttemptFilter> latestLoginAttempt = getAdvancedFilter(SimpleLatestLoginAttemptFilter.class);

		UserListSettingsBuilder builder = UserListSettings.builder()
				.caseSensitiveSearchAsDefault(config.isCaseSensitiveSearchAsDefault())
				.searchExactMatchAsDefault(config.isOnlySearchWordsAsDefault())
				.searchInUsernameAsDefault(config.isSearchInUsernameAsDefault())
				.caseInsensitiveContextDataSearch(querySettings.allowsCaseInsensitiveContextDataSearch())
				.automaticallyPerformLastSearch(config.isAutomaticallyPerformLastSearch())
				.pageSize(config.getMaxUsersToList())
				.defaultSortColumn(config.getDefaultSortColumn().orElse(null))
				.usernameSearchField(config.getUsernameSearchField().map(StringContextDataItemNameConfig::getContextDataName).orElse(null))
				.sortAscendingByDefault(config.isSortAscendingByDefault())
				.userProfileItemSearchItems(userProfileItemSearchItems());

		if (latestSuccessFulLogin.isPresent()) {
			builder.latestSuccessfulLogin(latestSuccessFulLogin.get().defaultValue().get());
		}
		if (latestLoginAttempt.isPresent()) {
			builder.latestLoginAttempt(latestLoginAttempt.get().defaultValue().get());
		}

		// Passing Map.of() means isModifiable sees no user context data, the same result
		// createGeneric gives for these columns.
		List<UserProfileItemSettings> contextData
				= UserProfileItemSettings.createWithUserData(profileItems.getListProfileItems(), Map.of());
		builder.userProfileItems(contextData);

		return Optional.of(builder.build());
	}

	private List<UserProfileItemSearchItem> userProfileItemSearchItems() {
		// Keeps configuration order; toList gives an unmodifiable list with one search item per
		// configured search profile item.
		return config.getUserSearchProfileItems().stream()
				.map(searchConfig -> new UserProfileItemSearchItem(
						searchConfig.getPropertyName(),
						searchConfig.isEnabledByDefault()))
				.toList();
	}

	private <T extends UserSearchFilter<?>> Optional<T> getAdvancedFilter(Class<T> type) {
		// getClass().equals matches the exact class, so a subclass of the requested type is not
		// found; among several filters of that class, the first in configuration order wins.
		return config.getAdvancedSearchFilters().stream().filter(filter -> filter.getClass().equals(type)).map(type::cast).findFirst();
	}
}
