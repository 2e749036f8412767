/*
 * Holds the settings for an identity propagation that logs in to a backend web application in the
 * user's place and keeps the backend's cookies for later access. The class only carries data:
 * Lombok generates getters, a builder and both constructors, and each field's plugin annotation
 * declares its description, whether it is optional and its default. The two forward-related fields
 * work as a pair, since the regex list only matters when the forward flag is on.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.core.misc.impl.sso.onbehalflogin.CookieMapping;
import com.taldezo.iam.core.misc.impl.sso.onbehalflogin.OnBehalfLoginStep;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.application.configuration.selection.condition.AlwaysTrueConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The builder needs the all-arguments constructor, while the no-arguments constructor leaves every
 * reference field null and the flag false.
 */
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(description = "<p>This identity propagator performs a login 'on behalf' of the user at a backend web application.\n" +
		"It performs the necessary login steps to obtain an authenticated session from login into the backend application.\n" +
		"Then it attaches the session cookie to the user's authenticated session, thus enabling access to the backend application.</p>\n" +
		"<p>The login process is configured as a sequence of <em>on behalf login steps</em>. Each on behalf login step performs a\n" +
		"HTTP operation and can store newly gathered information in an information storage for the next step.</p>\n" +
		"<p>For example: A first on behalf login step executes a HTTP GET request on the web application's login page and extracts\n" +
		"the CSRF protection token. A next on behalf login step submits the login form with username, password and the extracted CSRF token.</p>\n" +
		"<p>On behalf logins are not robust against changes of the web application. Therefore, this identity propagation\n" +
		"mechanism is only recommended for legacy application that do not accept another way of identity propagation.</p>")
public final class OnBehalfLoginIdentityPropagationConfig implements IdentityPropagationConfig {
	
	/**
	 * Required connection settings the login steps use to reach the backend.
	 */
	@PluginProperty(displayName = "HTTP Client",
			description = "The HTTP client that connects to the web application.",
			optional = false)
	private HttpClientConfig httpClient;

	/**
	 * Singular gives the builder a method that adds one step per call, and steps keep the order in
	 * which they are added.
	 */
	@Singular
	@PluginListProperty(description = "Sequence of on behalf login steps that are performed to simulate the user's login process.",
			optional = false)
	private List<OnBehalfLoginStep> onBehalfLoginSteps;
	
	/**
	 * At least one element is declared, so a configuration with no cookie mapping does not satisfy
	 * the property; a builder call that adds none still yields an empty list rather than null.
	 */
	@Singular
	@PluginListProperty(description = "A list of cookies that are expected from the backend application and that are kept for\n" +
			"subsequent access to this backend. Usually the only cookie to configure is the session cookie.",
			optional = false,
			minElements = 1)
	private List<CookieMapping> cookieMappings;

	/**
	 * A primitive boolean, so both the builder and the no-arguments constructor leave it false,
	 * matching the declared default.
	 */
	@BooleanProperty(description = "If enabled, the client will be redirected to the URL specified in the <code>Location</code> header in the response\n" +
			"of the last \"On Behalf Login Step\", under the conditions that\n" +
			"<ol>\n\t" +
				"<li>a forward location is present in the last response from the backend and</li>\n\t" +
				"<li>the forward location matches at least one regex in the \"Allowed Forward Location\" patterns.</li>\n" +
			"</ol>\n",
			optional = true,
			defaultValue = "false")
	private boolean forwardToLastRedirectLocation;

	@Singular
	@RegexListProperty(description = "A list of regular expressions defining the allowed forward locations in the response of the last \"On Behalf Login Step\".<br/>\n" +
			"This setting is only relevant if \"Forward User To Last Redirect Location\" is enabled. In that case the forward location\n" +
			"must match at least one regex in order to be accepted.\n" +
			"If the forward location does not match any regex, the default forward location is used.\n" +
			"<ul>\n\t" +
				"<li>The forward location will always be an absolute URL, relative URLs are not supported.</li>\n\t" +
				"<li>The forward location is from the on behalf HTTP clients perspective, which might be different\n\t" +
				"from the users perspective, if Airlock IAM is behind an Airlock Gateway. This is because the Airlock Gateway may rewrite the forward location.</li>\n\t" +
				"<li>URLs with any 'User Information' part in front of the host name (for example \"https://user@domain.com/\") are <b>never</b> accepted.</li>\n" +
			"</ul>",
			optional = true,
			defaultValue = "^/.*",
			exampleElements = "https?://domain/.*",
			caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE)
	private List<Pattern> allowedForwardLocations;

	/**
	 * Optional, and the builder's singular method adds one provider per call.
	 */
	@Singular
	@PluginListProperty(description = "Providers for all values that will be available to perform the on-behalf steps. In the plugin documentation of the steps they are referred as \"values provided to the identity propagation\".",
			optional = true)
	private List<ValueMapProviderConfig> valueProviders;
	
	/**
	 * When left unset in configuration, the declared default is the always-true condition, so the
	 * propagation runs unconditionally; the builder alone leaves it null.
	 */
	@PluginProperty(description = "Defines the condition under which this identity propagation is executed.",
			defaultValue = AlwaysTrueConditionConfig.class,
			optional = true)
	private FlowConditionConfig condition;

}
