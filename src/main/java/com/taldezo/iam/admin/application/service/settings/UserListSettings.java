/*
 * Holds the user list's search, sort, paging and display preferences as a mutable bean
 * implementing Settings; Lombok generates accessors, equality, a builder and both constructors.
 */
package com.taldezo.iam.admin.application.service.settings;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserListSettings implements Settings {

	private boolean caseSensitiveSearchAsDefault;
	private boolean searchExactMatchAsDefault;
	private boolean searchInUsernameAsDefault;
	private boolean caseInsensitiveContextDataSearch;
	private boolean automaticallyPerformLastSearch;
	private List<UserProfileItemSearchItem> userProfileItemSearchItems;
	@Nullable private String latestSuccessfulLogin;
	@Nullable private String latestLoginAttempt;
	private List<UserProfileItemSettings> userProfileItems;
	/**
	 * Zero when built without a value, since the no-args constructor and the builder leave
	 * primitives at their defaults.
	 */
	private int pageSize;
	@Nullable private String usernameSearchField;
	@Nullable private String defaultSortColumn;
	private boolean sortAscendingByDefault;

}
