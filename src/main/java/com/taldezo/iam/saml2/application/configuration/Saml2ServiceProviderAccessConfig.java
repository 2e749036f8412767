/*
 * Declares the plugin configuration for a SAML 2.0 Service Provider used by flow-based
 * authentication. It holds the mandatory SP entity settings and default flow application ID, an
 * optional ordered list mapping requested authentication contexts to other flows, an optional
 * IdP-initiated RelayState URI, and the attributes added to assertions. Lombok generates the
 * getters, builder and both constructors. A static configuration validator reads the raw plugin
 * configuration, not a built instance, and rejects attribute entries whose SAML names are missing
 * or repeated.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.login.application.configuration.location.propagate.TargetURIResolverConfig;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.SamlFlowIdpAttributeConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Configuration for the SAML Service Provider.
 */
@Plugin(description =
		"<p>Configures a SAML 2.0 Service Provider (SP) for use in the Flow-Based Authentication.</p>",
		displayName = "SAML 2.0 Service Provider")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
public final class Saml2ServiceProviderAccessConfig {

	@PluginProperty(optional = false, description = "Configures the Service Provider (SP) entity.",
			displayName = "SP Entity Config")
	private Saml2SPEntityConfig spEntityConfig;
	/**
	 * The string equals the field name so the property can be referred to by key in raw
	 * configuration lookups.
	 */
	public static final String SP_ENTITY_CONFIG_PROPERTY = "spEntityConfig";


	@PluginProperty(optional = false,
			description = "Defines the default application ID of the authentication flow to " +
					"start when an Authentication Request is received by this Service Provider.",
			displayName = "Default Flow Application ID")
	private ApplicationIdConfig defaultFlowApplicationId;
	public static final String DEFAULT_FLOW_APPLICATION_ID_PROPERTY = "defaultFlowApplicationId";
	/**
	 * Kept as a compile-time constant so the annotation description below can quote it; it must
	 * match the displayName on the field above, or the text points users at a label that does not
	 * exist.
	 */
	private static final String DEFAULT_FLOW_APPLICATION_ID_DISPLAY_NAME = "Default Flow Application ID";


	/**
	 * Order matters: the list is kept as configured, and an empty or absent list falls back to the
	 * default flow application ID.
	 */
	@PluginListProperty(optional = true,
			description = "If the Authentication Request from the Service Provider contains any " +
					"Requested Authentication Contexts (<tt>AuthnContextClassRef</tt> element), a " +
					"specific flow can be started instead of the default flow.<br>" +
					"The mappings are applied in the order in which they are configured. When " +
					"left empty, the configured \"" + DEFAULT_FLOW_APPLICATION_ID_DISPLAY_NAME + "\" " +
					"authentication flow is started.",
			displayName = "RequestedAuthnContext to Flow Application ID")
	private List<Saml2RequestedAuthnContextToApplicationIdConfig> requestedAuthnContextToFlowAppId;
	public static final String REQUESTED_AUTHN_CONTEXT_TO_FLOW_APP_ID_PROPERTY = "requestedAuthnContextToFlowAppId";


	/**
	 * Has no property-name constant and its own Optional getter below, so callers never see the
	 * raw null.
	 */
	@PluginProperty(displayName = "Relay State URI (IdP-Initiated SSO)",
			description = "If this property is set, the RelayState during " +
					"IdP-Initiated SSO will be set to the configured URI.",
			optional = true)
	private TargetURIResolverConfig idpInitiatedRelayStateUri;

	@Singular
	@PluginListProperty(optional = true,
			description = "List of Attributes to add to every Assertion.")
	private List<SamlFlowIdpAttributeConfig> attributes;
	public static final String ATTRIBUTES_PROPERTY = "attributes";

	/**
	 * Replaces the Lombok getter for this field, so an unset property comes back as Optional.empty
	 * instead of null.
	 */
	public Optional<TargetURIResolverConfig> getIdpInitiatedRelayStateUri() {
		return Optional.ofNullable(idpInitiatedRelayStateUri);
	}

	/**
	 * Runs on the effective configuration resolved through env and context, and stops at the first
	 * problem found.
	 */
	@ConfigurationValidator
	public static void validateNoDuplicateSamlAssertionAttributes(PluginConfiguration config,
																  ConfigurationEnvironment env, ConfigurationContext context,
																  Environment validationEnvironment) throws ConfigurationException {
		// Names seen so far in list order; comparison is exact and case-sensitive because HashSet
		// uses String.equals.
		Set<String> attributeNames = new HashSet<>();
		for (PluginConfiguration attribute :
				PluginListPropertyValueReader.effectivePluginListPropertyValue(
						config, ATTRIBUTES_PROPERTY, env, context)) {
			String attributeName = StringPropertyValueReader.effectiveStringConfigValue(
					attribute, "samlAttributeName",
					env, context);
			// A missing name is reported against the individual attribute entry, not the enclosing
			// SP configuration.
			if (attributeName == null) {
				throw new MandatoryPropertyMissingException(
						"samlAttributeName",
						attribute, env, context);
			}
			// Set.add returns false for a name already present, e.g. names "email", "uid", "email"
			// fail on the third entry, reported against the attributes property of the outer
			// config.
			if (!attributeNames.add(attributeName)) {
				throw new PropertyConstraintViolationException(ATTRIBUTES_PROPERTY, config, env, context,
						"Found duplicate SAML 2.0 assertion attributes for name " +
								LogUtil.quote(attributeName));
			}
		}
	}
}
