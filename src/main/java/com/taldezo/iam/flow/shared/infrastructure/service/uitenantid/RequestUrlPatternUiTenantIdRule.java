/*
 * Picks a UI tenant id by testing the request's external absolute path against a configured
 * regular expression and returning the configured id on a full match, otherwise empty. Settings
 * and URI info are looked up through providers at each call rather than at construction.
 */
package com.taldezo.iam.flow.shared.infrastructure.service.uitenantid;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.flow.shared.application.configuration.uitenantid.RequestUrlPatternUiTenantIdRuleConfig;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantId;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantIdRule;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(RequestUrlPatternUiTenantIdRuleConfig.class)
public final class RequestUrlPatternUiTenantIdRule implements UiTenantIdRule {

	private final Provider<RequestUrlPatternUiTenantIdRuleSettings> settings;
	private final Provider<ExternalUriInfo> externalUriInfo;

	@Inject
	public RequestUrlPatternUiTenantIdRule(
			final Provider<RequestUrlPatternUiTenantIdRuleSettings> settings,
			final Provider<ExternalUriInfo> externalUriInfo
	) {
		this.settings = settings;
		this.externalUriInfo = externalUriInfo;
	}

	@Override
	public Optional<UiTenantId> getUiTenantId() {
		if (this.settings.get().pattern().matcher(externalUriInfo.get().getAbsolutePath().toASCIIString()).matches()) {
			return Optional.of(this.settings.get().uiTenantIdValue());
		}
		return Optional.empty();
	}

}
