/*
 * Works out access to the user list page and, for an allowed administrator, which filter, sorting,
 * export, creation and bulk-change controls to show. It combines access controller answers with
 * the users configuration and the capabilities of the configured user store. Advanced filter flags
 * come from keeping only the configured filters usable with the store and testing which filter
 * classes remain.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.configuration.users.CsvUsersExportConfig;
import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.LatestLoginAttemptDateRangeFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.LatestSuccessfulLoginDateRangeFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.LockedUserFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.SimpleLatestLoginAttemptFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.SimpleLatestSuccessfulLoginFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.UserSearchFilter;
import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.UserListPermissions;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.domain.model.store.user.capability.UserStoreCapability;
import com.taldezo.iam.core.domain.model.store.user.capability.UserStoreCapabilityFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Search users permissions.
 */
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@SuppressFBWarnings(justification = "generated code")
public final class UserListPermissionsProvider implements PagePermissionsProvider {

	AdminappAccessController accessController;
	UsersConfiguration config;
	UserStore userStore;

	@Override
	public AdminappPage page() {
		return AdminappPage.USER_LIST;
	}

	@Override
	public boolean applicableInRecoveryMode() {
		return false;
	}

	/**
	 * The default depends only on listUsers: an allowed administrator gets WRITE, and anyone else
	 * gets an inaccessible page with READ.
	 */
	@Override
	public PagePermissions getPagePermissions() {
		boolean accessible = accessController.isActionAllowed(Actions.listUsers);
		PagePermissionsBuilder builder = PagePermissions.builder()
				.accessible(accessible)
				.defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ);
		addDetailedPermissions(accessible, builder);
		return builder.build();
	}

	/**
	 * Returns early for an inaccessible page, so store capabilities and filters are computed only
	 * when the controls will be shown.
	 */
	private void addDetailedPermissions(boolean accessible, PagePermissionsBuilder builder) {
		if (!accessible) {
			return;
		}
		UserStoreCapability capability = UserStoreCapabilityFactory.of(userStore);
		// A filter flag is true only if a filter of exactly that class is configured and usable.
		// Because getClass gives the runtime class, a subclass of one of these filter types leaves
		// its flag off.
		Set<Class<? extends UserSearchFilter<?>>> advancedFilters = advancedFilterTypes();
		// createUser needs an editable configuration plus the createUser action, and bulkChanges
		// needs the bulk-change setting plus editToken. caseSensitiveFilter is on when the store
		// supports either case-insensitive username search or case-insensitive context data
		// search.
		UserListPermissions settings = UserListPermissions.builder()
				.createUser(config.isEditable() && accessController.isActionAllowed(Actions.createUser))
				.viewUser(accessController.isActionAllowed(Actions.viewUser))
				.lockingFilter(advancedFilters.contains(LockedUserFilter.class))
				.latestSuccessfulLoginFilter(advancedFilters.contains(SimpleLatestSuccessfulLoginFilter.class))
				.latestSuccessfulLoginFilterRange(advancedFilters.contains(LatestSuccessfulLoginDateRangeFilter.class))
				.latestLoginAttemptFilter(advancedFilters.contains(SimpleLatestLoginAttemptFilter.class))
				.latestLoginAttemptFilterRange(advancedFilters.contains(LatestLoginAttemptDateRangeFilter.class))
				.caseSensitiveFilter(capability.caseInsensitiveUsernameSearch() || capability.caseInsensitiveContextDataSearch())
				.sorting(capability.sort())
				.dataExport(isCsvExport())
				.bulkChanges(config.isAllowBulkChanges() && accessController.isActionAllowed(Actions.editToken))
				.build();
		builder.pagePermissions(settings);
	}

	/**
	 * True only for a configured export that is a CsvUsersExportConfig or a subtype of it.
	 */
	private boolean isCsvExport() {
		return config.getExport().isPresent() && config.getExport().get() instanceof CsvUsersExportConfig;
	}

	/**
	 * The set keeps each runtime class once, even when two configured filters share it. The
	 * explicit cast gives the result of getClass the set's generic element type.
	 */
	private Set<Class<? extends UserSearchFilter<?>>> advancedFilterTypes() {
		return config.getAdvancedSearchFilters()
				.stream()
				.filter(filter -> filter.isUsableWithStore(userStore))
				.<Class<? extends UserSearchFilter<?>>>map(filter -> (Class<? extends UserSearchFilter<?>>) filter.getClass())
				.collect(Collectors.toSet());
	}
}
