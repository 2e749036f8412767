/*
 * Guice private module that exposes a request-scoped UserAdminService and privately provides an
 * identity generator, the user store, a password validator and a combined username validator to
 * code inside the module. The identity generator and the extra username validator depend on the
 * optional users configuration and fall back to defaults when it lacks them.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.token.password.PasswordAdminService;
import com.taldezo.iam.admin.application.service.user.UserAdminService;
import com.taldezo.iam.admin.application.service.user.validation.UserPasswordValidator;
import com.taldezo.iam.admin.application.service.user.validation.UsernameFormatValidator;
import com.taldezo.iam.admin.application.service.user.validation.UsernameUniquenessValidator;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.configuration.user.UniversalUniqueIdentityGenerator;
import com.taldezo.iam.common.application.service.password.PasswordPolicyValidator;
import com.taldezo.iam.core.domain.model.user.UserIdentityGenerator;
import com.taldezo.iam.core.domain.model.validation.MultiValidator;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Module to drive dependency injection of {@link UserAdminService} instances.
 */
public final class UserAdminServiceModule extends PrivateModule {

	@Provides
	UserIdentityGenerator provideUserIdentityGenerator(Optional<UsersConfiguration> usersConfig) {
		// If the users configuration is absent or names no generator, a new
		// UniversalUniqueIdentityGenerator is created each time this unscoped provider runs.
		return usersConfig.flatMap(UsersConfiguration::getUserIdentityGenerator)
				.orElseGet(UniversalUniqueIdentityGenerator::new);
	}

	@Provides
	UserStore provideUserStore(@Named("MANAGED_USERS_STORE") UserStore userStore) {
		return userStore;
	}

	@Provides
	Validator<Password> providePasswordValidator(Optional<PasswordAdminService> passwordService) {
		return UserPasswordValidator.builder()
				.passwordService(passwordService)
				.passwordPolicyValidator(new PasswordPolicyValidator())
				.build();
	}

	@Provides
	Validator<String> provideCombinedUsernameValidators(UserStore userStore,
														Optional<UsersConfiguration> usersConfig,
														PluginConfigToLogic toLogic) {
		// Format and uniqueness checks are always included, in that order; a configured plugin
		// validator, if any, is appended last.
		List<Validator<String>> validators = new ArrayList<>();
		validators.add(new UsernameFormatValidator());
		validators.add(new UsernameUniquenessValidator(userStore));
		configurableUsernameValidator(usersConfig, toLogic).ifPresent(validators::add);
		return MultiValidator.withValidators(validators);
	}

	private static Optional<Validator<String>> configurableUsernameValidator(Optional<UsersConfiguration> usersConfig,
																			 PluginConfigToLogic toLogic) {
		// Empty when there is no users configuration or it defines no username validator;
		// otherwise the plugin config is turned into validator logic.
		return usersConfig
				.flatMap(UsersConfiguration::getUsernameValidator)
				.map(toLogic::getLogic);
	}

	@Override
	protected void configure() {
		bind(UserAdminService.class).in(RequestScoped.class);
		expose(UserAdminService.class);
	}

}
