/*
 * Supplies a configured string with every "@realm@" placeholder replaced by the realm from the
 * current administrator's context data, falling back to an empty string when no realm can be
 * resolved.
 */
package com.taldezo.iam.admin.domain.model.realm;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.configuration.realm.RealmValueProviderConfig;
import com.taldezo.iam.admin.domain.model.contextdata.AdminRealmContextDataName;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;

import jakarta.inject.Inject;

import java.util.Optional;

@LogicForConfig(RealmValueProviderConfig.class)
public final class RealmValueProvider implements ValueProvider<String> {

	private final CurrentAdministrator admin;
	private final RealmValueProviderConfig config;
	private final Optional<AdminRealmContextDataName> adminRealmContextDataName;

	@Inject
	public RealmValueProvider(final CurrentAdministrator admin, final RealmValueProviderConfig config,
			final Optional<AdminRealmContextDataName> adminRealmContextDataName) {
		this.admin = admin;
		this.config = config;
		this.adminRealmContextDataName = adminRealmContextDataName;
	}

	@Override
	public String getValue() {
		// With a configured value "users-@realm@" and realm "eu" the result is "users-eu"; a
		// missing context data name or no validated realm gives "" rather than null.
		return adminRealmContextDataName
				.flatMap(name -> name.getValidatedValue(admin))
				.map(realm -> config.getValue().replace("@realm@", realm))
				.orElse("");
	}

}
