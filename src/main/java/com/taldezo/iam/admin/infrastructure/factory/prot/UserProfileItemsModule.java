/*
 * Guice private module that builds, once per request, the profile items shown in the user list and
 * on the user detail page. Each list is filtered to the columns the access controller marks
 * visible. Each item is marked editable only when the item, the user-specific settings and the
 * access controller all allow it.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.admin.infrastructure.service.ProfileItems;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemDetails;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItems;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Module to drive dependency injection of user detail attributes.
 */
public class UserProfileItemsModule extends PrivateModule {

	@RequestScoped
	@Provides
	@Exposed
	UserProfileItems provide(Optional<UsersConfiguration> usersConfiguration,
							 UserSpecificSettings userSpecificSettings,
							 @Named("authentee") Provider<Optional<Authentee>> admin,
							 AdminappAccessController accessController,
							 PluginConfigToLogic toLogic) {

		// Without a users configuration no items are shown at all, even if the user-specific
		// settings list detail rows.
		if (usersConfiguration.isEmpty()) {
			return UserProfileItems.empty();
		}
		// List columns come from the global users configuration, while detail rows come from the
		// user-specific settings, which can differ per user group.
		return new UserProfileItems(
				transform(userSpecificSettings, accessController, usersConfiguration.get().getColumnsInUserList(), toLogic),
				transform(userSpecificSettings, accessController, userSpecificSettings.getRowsOnUserDetailPage(), toLogic));
	}

	private List<UserProfileItemDetails> transform(UserSpecificSettings userSpecificSettings,
												   AdminappAccessController accessController,
												   List<UserProfileItemConfig> profileItems,
												   PluginConfigToLogic toLogic) {

		// Hidden columns are removed before mapping, so they are neither shown nor editable.
		List<UserProfileItemConfig> filteredItems = profileItems.stream()
				.filter(item -> accessController.isContextDataColumnVisible(item.getPropertyName()))
				.collect(Collectors.toList());

		return ProfileItems.asProfileItemDetails(filteredItems, editableFunction(accessController,
				userSpecificSettings), toLogic);
	}

	private Predicate<UserProfileItemConfig> editableFunction(AdminappAccessController accessController,
															  UserSpecificSettings userSpecificSettings) {

		// All three conditions must hold; for example, a modifiable item in a group whose settings
		// are not editable stays read-only.
		return item -> item.isModifiable() &&
				userSpecificSettings.isEditable() &&
				accessController.isContextDataColumnEditable(item.getPropertyName());
	}

	@Override
	protected void configure() {}
}
