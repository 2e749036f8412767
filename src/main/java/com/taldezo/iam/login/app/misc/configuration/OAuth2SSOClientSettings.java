/*
 * Holds the login app's OAuth 2.0 / OpenID Connect client settings as a plugin configuration: a
 * required list of flow client settings, optional legacy client endpoint support and an optional
 * account link persister. Two static validators check a raw plugin configuration, reading
 * effective property values through the value readers by the field-name constants. One rejects
 * repeated non-blank provider identifiers across flow clients. The other requires the account link
 * persister once any flow client enables account linking. At runtime, callers look up a flow
 * client by provider id on the built instance.
 */
package com.taldezo.iam.login.app.misc.configuration;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.accountlink.persistence.AccountLinkPersisterConfig;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientSettingsConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2SsoFlowClientSettingsBase;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2LegacyClientEndpointSupport;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader.effectiveBooleanPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;

/**
 * Lombok supplies getters, a builder and both constructors; because of the Singular annotation on
 * the list, the builder also offers a per-element adder for flow client settings.
 */
@Plugin(description = "Configuration for OAuth 2.0 / OpenID Connect SSO (Airlock IAM as Client).", displayName = "OAuth 2.0/OIDC Clients")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Groups( groupSequence = { OAuth2SSOClientSettings.FLOW_CLIENT_SETTINGS, OAuth2SSOClientSettings.ACCOUNT_LINKING }, openGroups = { OAuth2SSOClientSettings.FLOW_CLIENT_SETTINGS, OAuth2SSOClientSettings.ACCOUNT_LINKING })
@lombok.Getter
@lombok.Builder
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
public class OAuth2SSOClientSettings implements OAuth2ClientSettingsConfigSpec {

	// The group identifier is referenced by the Groups annotation and by each GroupProperty, so
	// renaming this constant moves every property in the group consistently.
	static final String FLOW_CLIENT_SETTINGS = "Flow Client";

	static final String ACCOUNT_LINKING = "Account Linking";


	// At least one flow client entry is required, and the property may not be left out.
	@PluginListProperty(
			description = "The settings for the OAuth 2.0 / OpenID Connect providers for flow based authorizations.",
			displayName = FLOW_BASED_CLIENT_SETTINGS_DISPLAY_NAME,
			minElements = 1,
			optional = false
	)
	@GroupProperty(groupIdentifier = FLOW_CLIENT_SETTINGS)
	@lombok.Singular
	private List<OAuth2SsoFlowClientSettingsBase> flowClientSettings;
	// Must equal the field name, because both validators read the list by this string rather than
	// through the field.
	public static final String FLOW_BASED_CLIENT_SETTINGS_FIELD = "flowClientSettings";
	// Shared by the annotation's display name and the duplicate-provider error message, so both
	// show the same label.
	public static final String FLOW_BASED_CLIENT_SETTINGS_DISPLAY_NAME = "AS Setting For Flow Clients";

	@PluginProperty(
			description = "<p>OAuth 2.0 legacy client endpoint (<i>/oauth2-client</i>) compatibility support.</p> " +

					"<p>This property must be configured when flow-based OAuth 2.0/OpenID Connect is used, and the " +
					"client endpoint (redirect_uri) URI cannot be changed on the Authorization Server to the new " +
					"endpoint URI:</p> " +

					"<p><code>/&lt;loginapp-uri&gt;/ui/app/oauth2/client</code></p> " +

					"<p>When this property is set, the browser accessing the legacy client endpoint URI will be " +
					"redirected to the configured target, if and only if all of the following conditions apply: " +
					"<ul>" +
					"<li>The request contains an authorization response</li>" +
					"<li>\"AS Setting For Flow Clients\" has at least one entry configured</li>" +
					"</ul></p>" +

					"<p>All OAuth 2.0 URL parameters will be retained in the redirect.</p>",
			displayName = "Legacy Client Endpoint Support",
			optional = true
	)
	@GroupProperty(groupIdentifier = FLOW_CLIENT_SETTINGS)
	private OAuth2LegacyClientEndpointSupport legacyClientEndpointSupport;
	// Same value as the field name, so the property can be referenced by this string.
	public static final String CLIENT_ENDPOINT_REDIRECT_FIELD = "legacyClientEndpointSupport";
	// Matches the display name literal in the annotation above.
	public static final String CLIENT_ENDPOINT_REDIRECT_DISPLAY_NAME = "Legacy Client Endpoint Support";

	// Optional on its own, but validateAccountLinkPersister rejects the configuration when it is
	// missing while any flow client has account linking enabled.
	@PluginProperty(

			description = "Persists links from IAM accounts to provider accounts." +
					"<p>The database entry contains<ul>" +
					"<li>The IAM user name</li>" +
					"<li>The configured 'Provider Identifier' of the 'OAuth 2.0 Flow Client' or 'OIDC Flow Client'</li>" +
					"<li>The provider's username defined by the 'OAuth 2.0 Remote Username Resource' resource mapping</li>" +
					"<li>Optionally the additional information to help the user identify the provider's account defined" +
					" by 'Account Info Resource Key' of the 'Account Linking Self-Service'</li>" +
					"</ul></p>" +

					"<p>If a user chooses to login in with a provider that has 'Account Linking Self-Service' enabled " +
					"and a link matching the 'Provider Identifier' and the provider's username is found, the IAM user " +
					"of the entry will be authenticated.</p>" +

					"<p>If users are allowed to change their usernames, a 'Account Link Consistency User Change " +
					"Listener' in the Loginapp's user persister should be configured.</p>",
			displayName = "Account Link Persister",
			optional = true
	)
	@PluginPropertyLicenseRestriction(moduleAffiliation = { "OAuthAccountLinking", "OAuthSocialRegistration"})
	@GroupProperty(groupIdentifier = ACCOUNT_LINKING)
	private AccountLinkPersisterConfig accountLinkPersister;


	// Must match the field name; isAccountLinkPersisterConfigured and the validation exception
	// address the property through it.
	public static final String ACCOUNT_LINK_PERSISTER_PROPERTY_NAME = "accountLinkPersister";


	// Carries what is needed to explain an unmet persister requirement: the settings holding the
	// persister, the flow client that needs it and that client's property label.
	@lombok.AllArgsConstructor
	private static final class AccountLinkPersisterDependency {
		private final PluginConfiguration ssoClientSettings;
		private final PluginConfiguration clientConfig;
		private final String dependantPropertyDisplayName;

		String getUnmetDependencyMessage() {
			// The persister label is read from this configuration's metadata, so the message
			// follows any change to the property's display name.
			String persisterDisplayName = PropertyDisplayNameReader.propertyDisplayName(ssoClientSettings, ACCOUNT_LINK_PERSISTER_PROPERTY_NAME);
			String message = LogUtil.quote(persisterDisplayName) + " must be configured when " + LogUtil.quote(dependantPropertyDisplayName) + " is configured on any configured client settings";
			// The offending client is named only when it has a non-blank display name; otherwise
			// the message stays generic.
			if (StringUtils.isNotBlank(clientConfig.getPluginDisplayName())) {
				message += ". Plugin with display name " + LogUtil.quote(clientConfig.getPluginDisplayName()) + " has " + LogUtil.quote(dependantPropertyDisplayName) + " configured.";
			}
			return message;
		}
	}


	// Identifiers come from each flow client's providerId sub-plugin; clients without one, or with
	// a blank identifier, are skipped, so several unnamed clients never count as duplicates.
	@ConfigurationValidator
	public static void validateFlowProviderIdUniqueness(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		Collection<String> flowProviderIds = new ArrayList<>();
		for(PluginConfiguration flowClientSetting : effectivePluginListPropertyValue(config, FLOW_BASED_CLIENT_SETTINGS_FIELD, env, context)) {
			PluginConfiguration providerIdConfig = effectivePluginPropertyValue(flowClientSetting, "providerId", env, context);
			if (providerIdConfig == null) {
				continue;
			}
			String providerId = effectiveStringConfigValue(providerIdConfig, "identifier", env, context);
			if (StringUtils.isNotBlank(providerId)) {
				flowProviderIds.add(providerId);
			}
		}

		// Any duplicate is reported against the flow client list property, not against an
		// individual client.
		validateUniqueness(config, env, context, flowProviderIds);
	}

	private static void validateUniqueness(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Collection<String> providerIds) throws PropertyConstraintViolationException {
		// the disjunction of the list and its distinct values leaves the surplus occurrences, i.e. the duplicates
		Collection<String> duplicates = CollectionUtils.disjunction(providerIds, Sets.newHashSet(providerIds));
		// For identifiers [a, a, b] the result is [a]; for [a, a, a] it is [a, a], so the message
		// repeats a value once per surplus occurrence.
		if (!duplicates.isEmpty()) {
			throw new PropertyConstraintViolationException(FLOW_BASED_CLIENT_SETTINGS_FIELD, config, env, context,
					duplicatedProviderIdErrorMessage(duplicates, FLOW_BASED_CLIENT_SETTINGS_DISPLAY_NAME));
		}
	}

	// Passes when the persister is set or when no flow client enables account linking; fails in
	// every other case.
	@ConfigurationValidator
	public static void validateAccountLinkPersister(PluginConfiguration config, ConfigurationEnvironment env,
													ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		if (isAccountLinkPersisterConfigured(config, env, context)) {
			return;
		}

		// Only the first client with account linking enabled is reported, even if several have it
		// on.
		Optional<AccountLinkPersisterDependency> dependency = findFirstClientsAccountLinkPersisterDependency(config, env, context);
		if (dependency.isEmpty()) {
			return;
		}

		throw new PropertyConstraintViolationException(
				ACCOUNT_LINK_PERSISTER_PROPERTY_NAME, config, env, context,
				dependency.get().getUnmetDependencyMessage());
	}

	private static Optional<AccountLinkPersisterDependency> findFirstClientsAccountLinkPersisterDependency(
			final PluginConfiguration ssoClientConfig, final ConfigurationEnvironment env,
			final ConfigurationContext context) throws ConfigurationException {
		final List<PluginConfiguration> clientSettings = effectivePluginListPropertyValue(ssoClientConfig,
				FLOW_BASED_CLIENT_SETTINGS_FIELD, env, context);
		for (final PluginConfiguration client : clientSettings) {
			// Uses the effective boolean value, so a client that does not set the flag is judged
			// by the value the reader resolves for it.
			if (effectiveBooleanPropertyValue(client, "enableAccountLinking", env, context)) {
				return Optional.of(new AccountLinkPersisterDependency(ssoClientConfig, client, "Enable Account Linking"));
			}
		}
		return Optional.empty();
	}

	// Returns the first entry whose provider id equals the argument; the uniqueness validator
	// rejects repeated non-blank identifiers, so normally at most one entry can match.
	public Optional<OAuth2SsoFlowClientSettingsBase> findFlowClientSettings(ProviderId providerId) {
		return flowClientSettings.stream()
				.filter(it -> it.getProviderId().equals(providerId))
				.findFirst();
	}

	// Returns the list instance held by the field, so changes made through it affect these
	// settings.
	public List<OAuth2SsoFlowClientSettingsBase> flowClientSettings() {
		return flowClientSettings;
	}

	// Public so other code can ask the same question; a persister counts as configured exactly
	// when its effective value is non-null.
	public static boolean isAccountLinkPersisterConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		return effectivePluginPropertyValue(config, ACCOUNT_LINK_PERSISTER_PROPERTY_NAME, env, context) != null;
	}

	// Duplicates are joined with commas and no spaces, for example "a,a".
	private static String duplicatedProviderIdErrorMessage(Collection<String> duplicates, String clientSettingsDisplayName) {
		return "The 'Provider' properties of the '" + clientSettingsDisplayName + "' must have unique values, but found duplicates: " + String.join(",", duplicates);
	}



}
