/*
 * Picks the one-shot target application for a request the gateway forwarded. It reads the
 * originally accessed URL from the Airlock environment-cookie values, then tests that URL against
 * each configured target's URL pattern in declaration order. The first full match wins. The
 * default target is returned when no pattern matches or when the URL cannot be extracted. Lombok
 * generates the getters, the builder and both constructors, so the fields are populated from
 * outside rather than computed here.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot;

import com.taldezo.iam.core.misc.util.airlock.AirlockWAFEnvValues;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.LogTypes;
import com.taldezo.iam.login.app.misc.configuration.UserSpecificRoleTimeoutDefinition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

/**
 * One-shot authentication configuration definition plugin.
 *
 */
@Plugin(description = "<p>Configures the end-point used to authenticated HTTP requests with the Airlock Gateway (WAF)'s one-shot flow." +
		" It can be used, for example, to authenticate stateless REST calls.</p>" +
		"<p>The HTTP header of non-authenticated request are sent to this IAM end-point by the Airlock Gateway.<br/>" +
		"Make sure to use \".../login-oneshot/\" as denied access URL on the corresponding gateway mappings.</p>" +
		"<p>This end-point may roughly do the following with the requests:" +
		"<ul> " +
		"<li>Extract a credential from the HTTP header (e.g. a bearer token or a cookie).</li> " +
		"<li>Call an Authenticator plugin with the credential (e.g. verify the bearer token).</li> " +
		"<li>Authenticate the request on the Airlock Gateway and append ID propagation information for the target application/service.</li> " +
		"<li>Respond as expected by the HTTP client in all cases" +
		"(e.g. use expected HTTP response code).</li>" +
		"</ul></p>" +
		"<p>All settings are configured in the list of target applications/services (see properties).<br/>" +
		"The target application/service is selected by the original request by the HTTP client (provided to IAM in various environment cookies)." +
		"<br/>In case no target application/service matches, the default target application/service is used.</p>",
		displayName = "One-Shot Authentication Settings")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OneShotAuthenticationConfig {

	private static final ELogger LOG = ELoggerFactory.getLogger(OneShotAuthenticationConfig.class);

	/**
	 * Returned on both fallback paths of the selection, so its own URL pattern is never consulted.
	 */
	@PluginProperty(description = "The default target application/service to use in case no other target application/service matches." +
			" Note that the \"URL Pattern\" property is irrelevant for this target application/service.",
			displayName = "Default Target Application/Service", optional = false)
	private OneShotTargetApplication defaultTargetApplication;

	/**
	 * Iterated directly during selection whenever a URL was extracted, so it must be a non-null
	 * list at that point. An empty list routes every request to the default target.
	 */
	@PluginListProperty(description = "<p>List of target applications/services:</p>" +
			"<p>One of the target applications/services is selected by matching the \"URL Pattern\" against URL " +
			"of the original HTTP request sent by the client (provided to IAM by several environment cookies)." +
			"<p>They are matched in the order they are declared and the first matching is used. In case no one matches," +
			" the default target application/service is used.</p>",
			displayName = "Target Application/Service", optional = true)
	private List<OneShotTargetApplication> targetApplications;

	@PluginListProperty(description = "Configuration of user-specific idle-timeout and role life-time values per role.",
			optional = true,
			minElements = 1,
			displayName = "User-specific Role-Timeouts")
	@Singular
	private List<UserSpecificRoleTimeoutDefinition> userSpecificRoleTimeouts;

	/**
	 * Holds the literal name of the field above, so it must be changed together with that field if
	 * the field is renamed.
	 */
	public static final String USER_SPECIFIC_ROLE_TIMEOUTS_FIELD = "userSpecificRoleTimeouts";

	/**
	 * Delegates extraction to the static helper, so a broken cookie value degrades to the default
	 * target instead of failing the request.
	 */
	public OneShotTargetApplication selectTargetApplication(AirlockWAFEnvValues envValues) {
		Optional<String> accessedURL = extractAccessedURL(envValues);

		// Empty covers both a swallowed parsing exception and cookies that carried no URL at all.
		if (accessedURL.isEmpty()) {
			LOG.info(LogTypes.AIRLOCK_ONESHOT, "Cannot determine One-Shot target application, because ENV-cookie values cannot be interpreted. " +
					"Using default.");
			return defaultTargetApplication;
		}

		return selectTargetApplicationByAccessedURL(accessedURL.get());
	}

	/**
	 * Turns only the two checked URL exceptions into an empty result after logging a warning; any
	 * other exception thrown by the cookie parsing propagates to the caller.
	 */
	public static Optional<String> extractAccessedURL(AirlockWAFEnvValues envValues) {
		try {
			return envValues.getUrlFromAirlockEnvironmentCookie();
		} catch (MalformedURLException | URISyntaxException e) {
			LOG.warn(LogTypes.AIRLOCK_ONESHOT, "Exception while extracting accessed URL from ENV cookies ", e);
			return Optional.empty();
		}
	}

	private OneShotTargetApplication selectTargetApplicationByAccessedURL(String accessedURL) {
		for (OneShotTargetApplication targetApp : targetApplications) {
			Matcher accessedURLMatcher = targetApp.getUrlPattern().matcher(accessedURL);
			// The pattern must match the entire URL, not just part of it; for example, "/api/.*"
			// matches "/api/orders" but not "/v2/api/orders".
			if (accessedURLMatcher.matches()) {
				return targetApp;
			}
		}

		return defaultTargetApplication;
	}

}
