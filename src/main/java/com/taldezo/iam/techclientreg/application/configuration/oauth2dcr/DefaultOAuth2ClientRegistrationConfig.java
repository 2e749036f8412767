/*
 * Holds the settings for OAuth 2.0 dynamic client registration: how a registered client's
 * client_id and client_secret are produced, which metadata processors handle the request
 * attributes, whether the technical client ID is returned, and which grants the new client may
 * get. The plugin and property annotations describe each field for the configuration layer, which
 * shows two groups in the order the Groups annotation gives and opens both. Lombok supplies a
 * builder and both constructors. The hand-written getters return the fields unchanged to satisfy
 * OAuth2ClientRegistrationConfig, and the class itself holds no logic.
 */
package com.taldezo.iam.techclientreg.application.configuration.oauth2dcr;

import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientRegistrationConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.techclientreg.api.application.configuration.oauth2.OAuth2ClientMetadataProcessorConfig;
import com.taldezo.iam.techclientreg.application.configuration.registration.clientid.DcrClientIdGeneratorConfig;
import com.taldezo.iam.techclientreg.application.configuration.registration.clientid.UuidClientIdConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Plugin(displayName = "OAuth 2.0 Dynamic Client Registration",
		description = "<p>Service for OAuth 2.0 Dynamic Client Registration Protocol that can be used\n" +
				"for the most common use cases.</p>\n" +
				"<p>Dynamic Client Registration uses the following endpoint:\n" +
				"<code>/&lt;loginapp-uri&gt;/rest/public/tech-client-registration/oauth2/<i>&lt;as-identifier&gt;</i>/register</code>\n" +
				"</p>\n"
)
@Groups(
	groupSequence = {"Basic Settings", DefaultOAuth2ClientRegistrationConfig.GRANTS_GROUP},
	openGroups = {"Basic Settings", DefaultOAuth2ClientRegistrationConfig.GRANTS_GROUP})
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DefaultOAuth2ClientRegistrationConfig implements OAuth2ClientRegistrationConfig {

	// Package-private compile-time constant, so it can be used inside annotations; the Groups
	// annotation and all four grant fields refer to it, so renaming it renames that group
	// everywhere at once, whereas "Basic Settings" is a repeated literal that must be kept
	// identical in each place by hand.
	static final String GRANTS_GROUP = "Supported Grants";


	// Optional, with UuidClientIdConfig named as the default for the configuration layer; an
	// instance made through the builder or the no-arg constructor without setting it keeps null
	// here.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(displayName = "Client ID",
		defaultValue = UuidClientIdConfig.class,
		optional = true,
		description = "Defines how the client_id is determined. It can either be generated or taken " +
			"from a request parameter.")
	private DcrClientIdGeneratorConfig clientIdGenerator;

	// Optional and without a default, so null is an expected value that the getter passes on
	// unchanged.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(optional = true,
		description = "Generator for the client_secret. " +
			"The client secret is only generated, if this property is configured and " +
			"the determined token_endpoint_auth_method is either \"client_secret_basic\" or \"client_secret_post\"." +
			"<br>" +
			"In addition, a \"Token Endpoint Auth Method Processor\" is required to determine " +
			"the authentication method.")
	private SecretStringGenerator clientSecretGenerator;

	// With @Singular the builder offers both a one-item adder and a bulk adder, and build() always
	// yields an unmodifiable list, empty when nothing was added; only the no-arg constructor
	// leaves this null.
	@Singular
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginListProperty(optional = true,
		displayName = "Attribute Processors",
		description = "Processors that handle the attributes of the registration request " +
			"(other than the requested grants). " +
			"Only attributes for which a processor is configured here are handled; " +
			"all other aspects of the registration request are ignored.")
	private List<OAuth2ClientMetadataProcessorConfig> additionalProcessors;

	// Plain field without an initializer, so it is false unless set by the builder, the all-args
	// constructor or the configuration layer.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@BooleanProperty(optional = true,
		displayName = "Return Technical Client ID",
		defaultValue = "false",
		description = "<p>If enabled, the technical client ID is included in the registration response.</p>" +
			"<p>The technical client ID is not identical to the client ID that is also sent with the response. " +
			"The technical client ID can be used to further administer the newly created client, e.g. via Adminapp REST API.</p>")
	private boolean returnTechClientId;


	// The defaultValue "true" is read only by the configuration layer; the field has no
	// initializer and no @Builder.Default, so the builder and the no-arg constructor both leave it
	// false unless set explicitly.
	@GroupProperty(groupIdentifier = GRANTS_GROUP)
	@BooleanProperty(optional = true, defaultValue = "true",
		description = "<p>If enabled, <em>Authorization Code Grant</em> is supported.</p>" +
			"<p>The registered client will be enabled to perform the authorization code grant " +
			"in any of the following cases:" +
			"<ul>" +
			"<li>If the \"grant_types\" requested by the client include \"authorization_code\". " +
			"In this case a \"redirect_uri\" must be present.</li>" +
			"<li>If the requested \"response_types\" include \"code\". " +
			"In this case a \"redirect_uri\" must be present.</li>" +
			"<li>If the client requests no \"grant_types\" and no \"response_types\", " +
			"but supplies a \"redirect_uri\".</li>" +
			"</ul>" +
			"The \"grant_types\" of the registered client will include \"authorization_code\" and " +
			"the \"response_types\" will include \"code\".</p>" +
			"<p>If this property is disabled, authorization code grant is never enabled for the client.</p>" )
	private boolean authorizationCodeGrant;

	// Defaults to false both in the annotation and as a Java field, so the two ways of creating an
	// instance agree here.
	@GroupProperty(groupIdentifier = GRANTS_GROUP)
	@BooleanProperty(optional = true, defaultValue = "false",
		description = "<p>If enabled, <em>Implicit Grant</em> is supported.</p>" +
			"<p>The registered client will be enabled to perform implicit grant " +
			"in any of the following cases:" +
			"<ul>" +
			"<li>If the \"grant_types\" requested by the client include \"implicit\". " +
			"In this case, a \"redirect_uri\" must be present.</li>" +
			"<li>If the requested \"response_types\" include \"token\". " +
			"In this case, a \"redirect_uri\" must also be present.</li>" +
			"<li>If the client requests no \"grant_types\" and no \"response_types\", " +
			"but supplies a \"redirect_uri\".</li>" +
			"</ul>" +
			"The \"grant_types\" of the registered client will include \"implicit\" and " +
			"the \"response_types\" will include \"token\".</p>" +
			"<p>If this property is disabled, implicit grant is never enabled for the client.</p>")
	private boolean implicitGrant;

	// Like the implicit grant, both the annotation default and the Java default are false.
	@GroupProperty(groupIdentifier = GRANTS_GROUP)
	@BooleanProperty(optional = true, defaultValue = "false",
		description = "<p>If enabled, <em>Client Credentials Grant</em> is supported.</p>" +
			"<p>The registered client will be enabled to perform client credentials grant " +
			"in any of the following cases:" +
			"<ul>" +
			"<li>If the \"grant_types\" requested by the client include \"client_credentials\".</li>" +
			"<li>If the client specifies no \"grant_types\" in the registration request.</li>" +
			"</ul></p>" +
			"<p>If this property is disabled, client credentials grant is never enabled for the client.</p>")
	private boolean clientCredentialsGrant;

	// Same split as the authorization code grant: the annotation says "true" but builder-made and
	// no-arg instances start with false.
	@GroupProperty(groupIdentifier = GRANTS_GROUP)
	@BooleanProperty(optional = true, defaultValue = "true",
		description = "<p>If enabled, refreshing an access token is supported.</p>" +
			"<p>The registered client will be enabled to refresh access tokens " +
			"in any of the following cases:" +
			"<ul>" +
			"<li>If the \"grant_types\" requested by the client include \"refresh_token\".</li>" +
			"<li>If the client specifies no \"grant_types\" in the registration request.</li>" +
			"</ul></p>" +
			"<p>If this property is disabled, refreshing of access tokens is never enabled for the client.</p>")
	private boolean accessTokenRefresh;

	// May return null when the instance was not filled by the configuration layer and no generator
	// was set.
	public DcrClientIdGeneratorConfig getClientIdGenerator() {
		return clientIdGenerator;
	}

	public SecretStringGenerator getClientSecretGenerator() {
		return clientSecretGenerator;
	}

	// Returns the stored list itself; a builder-made list is unmodifiable, so callers must not try
	// to add to it.
	public List<OAuth2ClientMetadataProcessorConfig> getAdditionalProcessors() {
		return additionalProcessors;
	}

	public boolean isAuthorizationCodeGrant() {
		return authorizationCodeGrant;
	}

	public boolean isImplicitGrant() {
		return implicitGrant;
	}

	public boolean isClientCredentialsGrant() {
		return clientCredentialsGrant;
	}

	public boolean isAccessTokenRefresh() {
		return accessTokenRefresh;
	}

	/**
	 * Whether the technical client ID is included in the registration response.
	 */
	public boolean returnTechClientId() {
		// Named without the "is" or "get" prefix used by the other accessors, so code and tools
		// that look up bean getters by name will not find this property.
		return returnTechClientId;
	}
}
