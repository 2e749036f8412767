/*
 * Assembles the settings the admin app reads: page settings from the registered providers,
 * filtered by the administrator's page permissions, plus generic and per-user settings for user
 * detail pages. Collaborators come in through the Lombok builder. Most are jakarta Providers,
 * resolved with get() each time a settings method runs. The Optional fields mark features that may
 * be absent, and an absent users configuration switches off the configuration-driven user
 * settings. Per-user settings merge the user record, several authentication-method service queries
 * and user-specific settings into one UserDetailSettings.
 */
package com.taldezo.iam.admin.application.service.settings;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.SettingsProvider;
import com.taldezo.iam.admin.application.service.accountlink.AccountLinkService;
import com.taldezo.iam.admin.application.service.authmethod.AuthenticationMethodService;
import com.taldezo.iam.admin.application.service.permission.AdminappPermissionsService;
import com.taldezo.iam.admin.domain.model.administrator.ExtendedCurrentAdministrator;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.generic.GenericAuthenticationMethod;
import com.taldezo.iam.admin.domain.model.user.UserLockedVisibility;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.store.user.IdentityChangingUserStore;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.user.UserManagementExtensionConfig;
import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItems;

import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;

import org.apache.commons.lang3.Strings;

/**
 * Lombok sets no defaults here, so any field left unset on the builder is null, not an empty
 * Optional or set.
 */
@Builder
public class AdminappSettingsService {
	/**
	 * Decides which providers' pages reach the result of getSettings.
	 */
	private final AdminappPermissionsService.SystemPermissions permissions;
	private final Set<SettingsProvider> settingsProviders;
	private final Provider<UserSpecificSettings> userSpecificSettings;
	/**
	 * When absent, getGenericUserSettings returns an all-default object and getUserDetailSettings
	 * turns off every flag derived from this configuration.
	 */
	private final Optional<UsersConfiguration> usersConfiguration;
	private final Provider<ManagedUserRepository> userRepository;
	private final Provider<AuthenticationMethodService> authMethodService;
	private final Provider<TokenControllerSettingsBuilder> tokenControllerSettingsBuilder;
	private final Provider<UserProfileItems> profileItems;
	/**
	 * Only its presence matters; it alone decides allowsUsernameChange.
	 */
	private final Provider<Optional<IdentityChangingUserStore>> identityChangingUserStore;
	private final Provider<Optional<AccountLinkService>> accountLinkService;
	/**
	 * Its value is read again on every settings call; when absent, usernamePrefill is null.
	 */
	private final Optional<ValueProvider<String>> usernamePrefill;
	private final Provider<AdminappAccessController> accessController;
	/**
	 * Only its presence is used, as hasUserTrailLogDatabaseConnection.
	 */
	private final Optional<UserTrailLogRepositoryConfig> userTrailLogRepositoryConfig;
	/**
	 * Its name is compared with the target user in isDeletionAllowed.
	 */
	private final ExtendedCurrentAdministrator currentAdministrator;

	/**
	 * Keeps a provider only if its page is accessible and it returns settings; getSettings is
	 * called twice on each kept provider, once to test it and once to read it.
	 */
	public AdminappPageSettings getSettings() {
		AdminappPageSettings.AdminappPageSettingsBuilder builder = AdminappPageSettings.builder();

		settingsProviders.stream()
				.filter(provider -> permissions.getAdminappPermissions().isPageAccessible(provider.page()))
				.filter(provider -> provider.getSettings().isPresent())
				.forEach(provider -> builder.page(provider.page().getPageName(), provider.getSettings().get()));

		return builder.build();
	}


	/**
	 * Settings for the user page when no particular user is chosen, so profile items carry no user
	 * data and the locked section is always hidden.
	 */
	public UserDetailSettings getGenericUserSettings() {

		if (usersConfiguration.isEmpty()) {
			// user management is disabled
			return UserDetailSettings.builder().build();
		}

		// Holds methods across all users rather than one user's, and becomes a list of configured
		// ids below.
		var possibleNextAuthMethods = authMethodService.get().getAllPossibleNextAuthMethods();

		// usersConfiguration is known to be present past the guard above, so get() is called
		// directly.
		return UserDetailSettings.builder()
				.allowsUsernameChange(identityChangingUserStore.get().isPresent())
				.authMethodNameToId(authMethodService.get().authMethodIdToTokenType())
				.generateUsername(usersConfiguration.get().getUserIdentityGenerator().isPresent())
				.usernamePrefill(usernamePrefill.map(ValueProvider::getValue).orElse(null))
				.userLockedVisibility(UserLockedVisibility.HIDE)
				.enableMultipleNextAuthMethods(usersConfiguration.get().isEnableMultipleNextAuthMethods())
				.genericAuthenticationMethodIds(genericAuthMethodIds())
				.userManagementExtensionIds(userManagementIds())
				.possibleNextAuthMethods(possibleNextAuthMethods(possibleNextAuthMethods))
				.overviewProfileItems(UserProfileItemSettings.createGeneric(
						profileItems.get().getListProfileItems()))
				.rowsOnUserDetailPage(UserProfileItemSettings.createGeneric(
						profileItems.get().getDetailProfileItems()))
				.showAuthMethodMigrationSection(usersConfiguration.get().isShowMigrationSection())
				.build();
	}

	/**
	 * Loads the user first because its context data fills the values of both profile item lists.
	 */
	public UserDetailSettings getUserDetailSettings(UserId userId) {

		var user = userRepository.get().getById(userId);
		var visibleAuthenticationMethods = authMethodService.get().getVisibleAuthenticationMethods(userId);
		// Feeds both the id list and the showAuthenticationMethodManagement test.
		var possibleNextAuthMethods = authMethodService.get().getPossibleNextAuthMethods(userId);

		UserDetailSettings.UserDetailSettingsBuilder builder = UserDetailSettings.builder()
				.allowsUsernameChange(identityChangingUserStore.get().isPresent())
				.authMethodNameToId(authMethodService.get().authMethodIdToTokenType())
				.availableUserRoles(userSpecificSettings.get().getAvailableUserRoles())
				.editable(userSpecificSettings.get().isEditable())
				.generateUsername(usersConfiguration.flatMap(UsersConfiguration::getUserIdentityGenerator)
										  .isPresent())
				.usernamePrefill(usernamePrefill.map(ValueProvider::getValue).orElse(null))
				.enableMultipleNextAuthMethods(usersConfiguration.map(UsersConfiguration::isEnableMultipleNextAuthMethods).orElse(false))
				.genericAuthenticationMethodIds(genericAuthMethodIds())
				.userManagementExtensionIds(userManagementIds())
				.lockReasons(userSpecificSettings.get().getLockingSettings().getLockReasons())
				.overviewProfileItems(UserProfileItemSettings.createWithUserData(
						profileItems.get().getListProfileItems(), user.getContextData().asKeyValueMap()))
				.possibleNextAuthMethods(possibleNextAuthMethods(possibleNextAuthMethods))
				.rowsOnUserDetailPage(UserProfileItemSettings.createWithUserData(
						profileItems.get().getDetailProfileItems(), user.getContextData().asKeyValueMap()))
				.showAuthenticationMethodManagement(
						!authMethodService.get().getPossibleActiveAuthMethods(userId).isEmpty() || !possibleNextAuthMethods.isEmpty()
								|| !authMethodService.get().getPossibleNewAuthMethods(userId).isEmpty())
				.showAuthMethodMigrationSection(userSpecificSettings.get().isShowCredentialMigrationSection())
				.showRememberMeSection(showRememberMeSection())
				.showTempLockingSection(usersConfiguration.isPresent() && tempLockingConfigured())
				.showUserValidSection(userSpecificSettings.get().isShowUserValidSection())
				.userLockedVisibility(usersConfiguration.isPresent() ?
											  usersConfiguration.get().getUserLockedSection() :
											  UserLockedVisibility.HIDE)
				.visibleAuthMethodIds(visibleAuthenticationMethods.stream()
											  .map(AuthenticationMethod::getTokenType)
											  .map(AuthenticationMethod.TokenType::getId)
											  .toList())
				.showAccountLinkTab(isShowAccountLinkTab(userId))
				.hasUserTrailLogDatabaseConnection(userTrailLogRepositoryConfig.isPresent())
				.tokenSettings(tokenControllerSettingsBuilder.get().build(userId))
				.deletionAllowed(isDeletionAllowed(userId));

		return builder.build();
	}

	/**
	 * Turns methods into their configured ids, keeping list order.
	 */
	private static List<String> possibleNextAuthMethods(List<AuthenticationMethod> possibleNextAuthMethods) {
		return possibleNextAuthMethods.stream()
				.map(AuthenticationMethod::getConfiguredId)
				.map(AuthenticationMethods.AuthenticationMethodId::getId)
				.toList();
	}

	/**
	 * Allowed unless the same-name rule is on and the user id equals the administrator's name,
	 * ignoring case; e.g. with the rule on, user "Admin" and administrator "admin" give false,
	 * while with the rule off the result is always true.
	 */
	public boolean isDeletionAllowed(UserId userId) {
		return !userSpecificSettings.get().isAdminCannotDeleteSameNameUser() ||
				!Strings.CI.equals(userId.getValue(), currentAdministrator.getName());
	}

	/**
	 * False when there is no account link service or the user has no links.
	 */
	private boolean isShowAccountLinkTab(UserId userId) {
		return accountLinkService.get().map(
				service -> !service.accountLinks(userId).isEmpty()
		).orElse(false);
	}

	private boolean tempLockingConfigured() {
		return userSpecificSettings.get().getLockingSettings().getTemporaryLockingConfig().isPresent();
	}

	/**
	 * Needs a users configuration plus either JSP loginapp remember-me settings or remember-me
	 * management.
	 */
	private boolean showRememberMeSection() {
		return usersConfiguration.isPresent() && isRememberMeConfigured(usersConfiguration.get());
	}

	private boolean isRememberMeConfigured(UsersConfiguration config) {
		return config.getJspLoginappRememberMeSettings().isPresent() || config.isRememberMeManagementEnabled();
	}

	/**
	 * Empty when there is no users configuration; otherwise keeps, in order, the ids of extensions
	 * the access controller displays.
	 */
	private List<String> userManagementIds() {
		return usersConfiguration.stream()
				.map(UsersConfiguration::getUserManagementExtensions)
				.flatMap(Collection::stream)
				.map(UserManagementExtensionConfig::getId)
				.filter(accessController.get()::isUserManagementExtensionDisplayed)
				.toList();
	}

	/**
	 * Keeps only real GenericAuthenticationMethod instances from the service's list and returns
	 * their token-type ids.
	 */
	private List<String> genericAuthMethodIds() {
		return authMethodService.get().getGenericAuthenticationMethods().stream()
				.filter(GenericAuthenticationMethod.class::isInstance)
				.map(GenericAuthenticationMethod.class::cast)
				.map(AuthenticationMethod::getTokenType)
				.map(AuthenticationMethod.TokenType::getId)
				.toList();
	}
}
