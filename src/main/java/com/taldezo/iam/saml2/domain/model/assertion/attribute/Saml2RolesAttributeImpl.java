/*
 * Supplies a SAML attribute listing every role that the injected role providers report for the
 * authenticated identity. collectRolesFromProviders merges all providers' results into one set,
 * and getAttribute formats each role into a string value. When no provider reports any role, no
 * attribute is produced.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.RolesFlowAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Putting all roles into an SSO-attribute
 */
@LogicForConfig(RolesFlowAttributeConfig.class)
public class Saml2RolesAttributeImpl implements Saml2AttributeProvider {

	private final RolesFlowAttributeConfig config;
	private final Provider<PrincipalInfo> principalInfo;
	/**
	 * Each provider in this list contributes roles independently; the list itself is fetched fresh
	 * on each call.
	 */
	private final Provider<List<RoleProvider>> roleProviders;

	@Inject
	public Saml2RolesAttributeImpl(RolesFlowAttributeConfig config,
	                               Provider<PrincipalInfo> principalInfo,
	                               Provider<List<RoleProvider>> roleProviders) {
		this.config = config;
		this.principalInfo = principalInfo;
		this.roleProviders = roleProviders;
	}

	@Override
	public Optional<FlowSaml2Attribute> getAttribute() {
		// Roles equal to each other collapse into one entry because they are gathered into a set,
		// e.g. two providers both reporting the same role give one attribute value.
		var roles = collectRolesFromProviders();
		if (roles.isEmpty()) {
			return Optional.empty();
		} else {
			// Collectors.toSet gives no ordering guarantee, so the order of the formatted role
			// values is not fixed.
			return Optional.of(new FlowSaml2Attribute(
				config.getSamlAttributeName(),
				roles.stream()
					.map(Role::formatRole)
					.toList(),
				config.getNameFormat()
			));
		}
	}

	private Set<Role> collectRolesFromProviders() {
		// principalInfo.get() and tryGetAuthenticatedIdentity are evaluated once per role provider
		// inside flatMap, not once for the whole collection.
		return roleProviders.get().stream()
			.flatMap(it -> it.provideRoles(principalInfo.get().tryGetAuthenticatedIdentity()).stream())
			.collect(Collectors.toSet());
	}
}
