/*
 * Finds the flow SP configuration whose entity ID matches a given SP entity ID among the
 * configured SAML flow settings. When no SamlConfig is present, or nothing matches, the result is
 * empty.
 */
package com.taldezo.iam.saml2.infrastructure.service;

import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.service.Saml2FlowSpConfigService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class Saml2FlowSpConfigServiceImpl implements Saml2FlowSpConfigService {

	private final Provider<Optional<SamlConfig>> samlConfig;

	@Inject
	public Saml2FlowSpConfigServiceImpl(Provider<Optional<SamlConfig>> samlConfig) {
		this.samlConfig = samlConfig;
	}

	@Override
	public Optional<Saml2FlowSpConfig> findFlowSpConfig(Saml2SpEntityId spEntityId) {
		// The comparison uses String.equals, so the match is exact and case-sensitive. If several
		// settings share an entity ID, the first in list order wins.
		return samlConfig.get().flatMap(config -> config.getSamlFlowSpSettings().stream() //
				.filter(saml2FlowSpConfig -> spEntityId.value().equals(saml2FlowSpConfig.getSpEntityConfig().getEntityId())) //
				.findFirst());
	}
}
