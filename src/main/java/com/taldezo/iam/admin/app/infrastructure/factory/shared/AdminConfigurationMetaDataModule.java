/*
 * Supplies two request-scoped metadata objects for the admin app, one built from a fixed presence
 * flag and Config's active state, the other from a fixed licensed flag; the private module exposes
 * these two and binds nothing else.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.common.application.configuration.meta.ApplicationsLicensedData;
import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.core.misc.util.config.Config;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Object mapper module that creates and exposes the {@link ConfigurationMetaData} instance.
 */
public final class AdminConfigurationMetaDataModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	ConfigurationMetaData provideConfigurationMetaData() {
		// The active flag is read from Config.isActive() the first time a request asks for this
		// object, and reused for the rest of that request.
		return ConfigurationMetaData.builder().isPresent(true).isActive(Config.isActive()).build();
	}

	@Provides
	@RequestScoped
	@Exposed
	ApplicationsLicensedData provideApplicationsLicensedData() {
		// The licensed flag is always true here.
		return new ApplicationsLicensedData(true);
	}

	@Override
	protected void configure() {

	}
}
