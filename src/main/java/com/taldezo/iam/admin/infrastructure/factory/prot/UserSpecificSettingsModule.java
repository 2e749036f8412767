/*
 * Guice private module that resolves, per request, the settings that govern how the administrator
 * may view and edit a particular user. The target user is looked up from the userId path segment
 * of the request URI. If that user has a configured user group, the group's settings apply;
 * otherwise the global users configuration applies, with available roles computed from the
 * administrator's roles. Only UserSpecificSettings is exposed.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.UserGroupConfiguration;
import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.exception.UsernameTransformationException;
import com.taldezo.iam.common.infrastructure.targetuser.UriUserIdTransformer;
import com.taldezo.iam.common.infrastructure.util.UriSegmentExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.glassfish.jersey.server.ExtendedUriInfo;

public class UserSpecificSettingsModule extends PrivateModule {

	/**
	 * URL path parameter for user ID.
	 */
	private static final String USER_ID_SEGMENT_NAME = "userId";

	@Provides
	@RequestScoped
	Optional<PersistentUser> provideTargetUser(ExtendedUriInfo extendedUriInfo,
											   UriUserIdTransformer transformer,
											   @Named("MANAGED_USERS_STORE") UserStore userStore)
			throws UsernameTransformationException {
		// Requests whose path has no userId segment yield no target user, so the generic settings
		// are used.
		Optional<String> uriUserId = UriSegmentExtractor.extractSegmentWithId(USER_ID_SEGMENT_NAME,
				extendedUriInfo);
		// The raw path value is passed through the transformer before the store is queried, so the
		// store sees the transformed identity.
		Optional<String> userId = uriUserId.map(transformer::transform);
		if (userId.isEmpty()) {
			return Optional.empty();
		}
		// An identity unknown to the store gives an empty Optional, which again leads to the
		// generic settings.
		return userStore.findByIdentity(userId.get());
	}

	@RequestScoped
	@Provides
	@Exposed
	UserSpecificSettings provideUserSpecificSettings(Optional<UsersConfiguration> usersConfiguration,
													 Provider<Optional<PersistentUser>> userProvider,
													 @Named("authentee") Provider<Optional<Authentee>> admin) {
		// Fails with ServiceConfigurationException when no users configuration is present, unlike
		// the other providers that accept its absence.
		UsersConfiguration config = ServiceConfigurationException.checkPresent(usersConfiguration, "Users Configuration required");
		Optional<UserGroupConfiguration> groupConfig = userProvider.get().flatMap(config::getGroupConfigurationForUser);
		// Group settings win over generic ones; the authenticated administrator's roles are only
		// consulted in the generic branch, and a missing administrator counts as having no roles.
		return groupConfig.map(this::settingsFromUserGroup)
				.orElseGet(() -> genericUserSettings(config,
						admin.get().map(Authentee::roles).orElse(Collections.emptySet())))
				.adminCannotDeleteSameNameUser(usersConfiguration.map(UsersConfiguration::isAdminCannotDeleteUserWithSameName).orElse(false))
				.build();
	}

	private UserSpecificSettings.UserSpecificSettingsBuilder settingsFromUserGroup(UserGroupConfiguration g) {

		return UserSpecificSettings.builder()
				.editable(g.isEditable())
				.tokenControllers(g.getAuthenticationTokens())
				.availableUserRoles(g.getAvailableUserRoles())
				.rowsOnUserDetailPage(g.getRowsOnUserDetailPage())
				.lockingSettings(g.getLockingSettings())
				.showCredentialMigrationSection(g.isShowCredentialMigrationSection())
				.showUserValidSection(g.isShowUserValidSection());
	}

	/**
	 * Fills the same fields as the group variant, but from the global configuration, with the role
	 * list computed for the given administrator roles.
	 */
	private UserSpecificSettings.UserSpecificSettingsBuilder genericUserSettings(UsersConfiguration config,
																				 Set<Role> adminRoles) {

		return UserSpecificSettings.builder()
				.editable(config.isEditable()).tokenControllers(config.getAuthenticationTokens())
				.availableUserRoles(config.getAvailableUserRoles(adminRoles))
				.rowsOnUserDetailPage(config.getRowsOnUserDetailPage())
				.lockingSettings(config.getLockingSettings())
				.showCredentialMigrationSection(config.isShowMigrationSection())
				.showUserValidSection(config.isShowUserValidSection());
	}

	@Override
	protected void configure() {}
}
