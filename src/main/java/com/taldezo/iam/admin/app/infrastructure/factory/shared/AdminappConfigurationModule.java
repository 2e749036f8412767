/*
 * Builds a chain of request-scoped admin configuration objects: the Configuration singleton is
 * fetched, its Adminapp section is taken from it, and settings objects, optional realm
 * administration data and custom extensions are derived from that section. Each of these bindings
 * depends on that chain, so a request resolves Configuration, then Adminapp, then the derived
 * value, and request scope caches each one for the rest of the request. The asynchronous executor
 * is the only binding not tied to configuration.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.Configuration;
import com.taldezo.iam.admin.application.configuration.realm.RealmAdministrationConfig;
import com.taldezo.iam.admin.domain.model.AdminappSettings;
import com.taldezo.iam.admin.domain.model.realm.RealmAdministrationSettings;
import com.taldezo.iam.common.api.application.configuration.ConfigurationExtension;
import com.taldezo.iam.common.api.domain.model.async.AsynchronousExecutor;
import com.taldezo.iam.common.domain.model.async.AsynchronousExecutorImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Optional;

/**
 * Object mapper module that creates and exposes a set of bindings required for processing adminapp configuration.
 */
public final class AdminappConfigurationModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	Adminapp provideAdminapp(Configuration configuration) {
		return configuration.getAdminapp();
	}

	@Provides
	@RequestScoped
	@Exposed
	AdminappSettings provideAdminappSettings(Adminapp adminapp) {
		// A missing instance tag is passed on as null, not as an empty Optional, so
		// AdminappSettings receives null in that case.
		return new AdminappSettings(adminapp.isInRecoveryMode(),
									adminapp.getSkin(),
									adminapp.getInstanceTag().orElse(null),
									adminapp.getAfterLogoutUrl(),
									adminapp.getLanguageSettings().getDefaultLanguage(),
									adminapp.getLanguageSettings().getValidLanguages());
	}

	@RequestScoped
	@Provides
	@Exposed
	Optional<RealmAdministrationConfig> provideRealmAdministrationConfig(Adminapp adminapp) {
		return adminapp.getRealmAdministration();
	}

	@Provides
	@RequestScoped
	@Exposed
	Optional<RealmAdministrationSettings> provideRealmAdministrationSettings(Optional<RealmAdministrationConfig> realmAdministrationConfig) {
		// With no realm administration configured the Optional stays empty and no settings object
		// is built; otherwise only the admin and user context data names are copied from the
		// config.
		return realmAdministrationConfig.map(c -> new RealmAdministrationSettings(c.getAdminRealmContextDataName().getContextDataName(),
																				 c.getUserRealmContextDataName().getContextDataName()));
	}

	@Provides
	@RequestScoped
	@Exposed
	Configuration provideConfiguration() {
		// Request scope only caches the object returned by Configuration.getInstance() for the
		// current request.
		return Configuration.getInstance();
	}

	@Provides
	@RequestScoped
	@Exposed
	List<ConfigurationExtension> provideConfigurationExtensions(Adminapp adminappConfiguration) {
		return adminappConfiguration.getCustomExtensions();
	}

	@Override
	protected void configure() {
		// The executor is fetched once, when the module is configured, and bound as an instance,
		// so every injection gets that same object.
		bind(AsynchronousExecutor.class).toInstance(AsynchronousExecutorImpl.getInstance());
		expose(AsynchronousExecutor.class);
	}

}
