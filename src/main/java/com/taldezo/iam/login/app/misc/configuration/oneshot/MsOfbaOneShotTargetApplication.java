/*
 * Turns a set of configured plugin properties into an MS-OFBA one-shot authentication workflow.
 * The annotated fields hold the settings, and Lombok generates getters, a builder, and both an
 * empty and an all-arguments constructor for them. createWorkflow reads these fields without
 * changing them. It packs the user-agent matcher, the authentication URL, the success URL and the
 * optional dialog size into an immutable MsOfbaConfig. It then hands that config, together with
 * the gateway configuration, the browser redirect URL and the location parameter name, to the
 * workflow constructor, so repeated calls build workflows from the same settings.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.oneshot.impl.MsOfbaOneShotAuthenticationWorkflow;
import com.taldezo.iam.login.app.misc.session.UserSpecificRoleTimeoutCalculator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Value;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The description is HTML assembled from concatenated string pieces; it documents the headers and
 * the browser redirect behaviour carried out by the workflow, so edits to that workflow's
 * behaviour leave this text describing the old behaviour unless it is updated too.
 */
@Plugin(displayName = "MS-OFBA One-Shot Target Application", description = "<b>Microsoft Office Forms Based Authentication (MS-OFBA) One-Shot Target Application</b><br/>" +
		"<b>Note:</b> This target application allows to authenticate HTTP requests based on the original HTTP request sent by the client to Airlock WAF. Therefore, this plugin only works with Airlock Gateway (WAF) Settings being configured." +
		"<p><b>MS-OFBA Protocol</b><br/>" +
		"The MS-OFBA protocol provides a mechanism by which Microsoft Office clients (e.g. Word, Excel, ...) can establish an authenticated session with a server or gateway like Airlock WAF. The three steps for establishing an identity using forms based authentication between a protocol client and a protocol server are as follows:" +
		"<ol>" +
		"<li><b>Initialization:</b> Prior to opening the document on the remote server, the client sends a so called protocol discovery request, which is a HTTP OPTIONS request allowing the server to determine whether the client is a browser or not, based on the headers sent (see Browser vs. Nonbrowser Clients below). In the case of an nonbrowser client, this target application responds that its authentication method is forms based authentication, by returning a 403 HTTP response including a X-FORMS_BASED_AUTH_REQUIRED header with a URL, pointing to the location to which the client should navigate to authenticate. The response also includes a X-FORMS_BASED_AUTH_RETURN_URL header, which is the location to which the protocol server will redirect the user after a successful authentication.</li>" +
		"<li><b>Negotiation:</b> Having determined that the protocol server is capable of establishing an identity by using forms based authentication, the protocol client renders the HTML returned from the request to the remote location provided by the server in step 1 (X-FORMS_BASED_AUTH_REQUIRED header). Note that the duration of this step is neither deterministic nor specified by this protocol. The reason is that the client will continue to follow as many redirects and refreshes as necessary to successfully establish the identity, until the server redirects to the return URI provided by the server in step 1 (X-FORMS_BASED_AUTH_RETURN_URL header)</li>" +
		"<li><b>Finalization:</b> After the protocol server redirects the protocol client to the return URI, the protocol client assumes that the identity has been successfully established and reissues the original request from step 1. Note that the process for actually establishing the user's identity is not specified by this protocol.</li>" +
		"</ol>" +
		"</p>" +
		"<p><b>Browser vs. Nonbrowser Clients</b><br/>" +
		"If the request from the client contains a X-FORMS_BASED_AUTH_ACCEPTED HTTP header or the User-Agent header matches the configured user agent regular expression, the client is considered to be a nonbrowser client. In this case, a forms based authentication required response is returned as described in the Initialization step of the protocol. " +
		"<br/>In the other case, where the client is considered to be a browser, a HTTP 302 redirect to the configured redirect url is returned. In addition, a location parameter is added to the redirect location, pointing to the initially accessed URL on the WAF. Therefore, the effect of accessing this target application with a browser is the same as if the Authentication Flow on the WAF mapping would have been set to Redirect instead of One-Shot." +
		"</p>"
)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Builder
public class MsOfbaOneShotTargetApplication implements OneShotTargetApplication {

	private static final ELogger LOG = ELoggerFactory.getLogger(MsOfbaOneShotTargetApplication.class);

	// The annotation asks for case-insensitive compilation and marks the pattern as required;
	// createWorkflow never reads it, so it reaches its users only through the generated getter.
	@RegexProperty(
		displayName = "URL Pattern",
		description = "The URL pattern (regular expression pattern) to identify this target application." +
			"<p>The first pattern (in the list of target applications) that matches the forward URL is used." +
			"<br/>The matching is case-insensitive." +
			"</p>" +
			"<p>The URL pattern is <b>ignored for the default target application</b>." +
			"</p>",
		exampleValues = {".*", "https://host:8080/app/.*"},
		optional = false,
		caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE
	)
	private Pattern urlPattern;

	// Only this pattern reaches the workflow, as a predicate built with asMatchPredicate, which
	// requires the whole User-Agent value to match. With the default, "Microsoft Office Word 2014"
	// matches because "(.*)" absorbs the tail, but "Mozilla/5.0 Microsoft Office" does not, since
	// the match must start at the first character.
	@RegexProperty(
		displayName = "User Agent HTTP Header Pattern",
		description = "To be recognized as a nonbrowser client that supports the MS-OFBA protocol, the protocol client MUST specify either a X-FORMS_BASED_AUTH_ACCEPTED header or a user agent string in an HTTP OPTIONS request. " +
			"<p>IAM responds with a Forms Based Authentication Required response, as specified in the plugin description, iff " +
				"<ul>" +
				"<li>The X-FORMS_BASED_AUTH_ACCEPTED header field is present with a value of \"t\" or \"f\" (otherwise it is ignored) or </li> " +
				"<li>The request contains a User-Agent HTTP header that matches this regular expression pattern.</li>" +
				"</ul>",
		defaultValue = "Microsoft Office(.*)",
		optional = true,
		caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE
	)
	private Pattern userAgentPattern;

	// Handed unchanged to the workflow constructor, which receives it next to
	// locationParameterName; nothing here joins the two into a URL.
	@StringProperty(
		displayName = "Browser Redirect URL",
		description = "In case the client is considered to be a browser, the MS-OFBA One-Shot Target Application redirects the client to this URL. In addition, a location parameter, which corresponds to the initially accessed URL on the WAF, is added to the redirect location. Therefore, the effect of accessing this target application with a browser is the same as if the Authentication Flow on the WAF mapping would have been set to Redirect instead of One-Shot.",
		defaultValue = "/auth/check-login",
		optional = true,
		exampleValues = {"/auth/check-login", "https://myhost.com/iamPath/check-login"}
	)
	private String redirectUrl;

	// Required; copied verbatim into MsOfbaConfig.authUrl, with no parameter appended in this
	// class.
	@StringProperty(
		displayName = "MS-OFBA Authentication URL",
		description = "The URL which will be returned to the client as X-FORMS_BASED_AUTH_REQUIRED HTTP header value in the MS-OFBA response. It MUST point to an HTTP-based server. A Location URL parameter, that points to the configured MS-OFBA Success URL will be added to this URL automatically. Therefore, the final MS-OFBA Authentication URL as received by the client wil look similar to https://myhost.com/iamPath/check-login?Location=https%3A%2F%2Fmyhost.com%2Fauth%2Fsuccess.",
		exampleValues = "https://myhost.com/iamPath/check-login",
		optional = false
	)
	private String msofbaAuthUrl;

	// Required; copied verbatim into MsOfbaConfig.successUrl.
	@StringProperty(
		displayName = "MS-OFBA Success URL",
		description = "The URL which will be returned to the client as X-FORMS_BASED_AUTH_RETURN_URL HTTP header value in the MS-OFBA response. It MUST point to an HTTP-based server and accessing the URL has to result in a HTTP 200 response. For this, the IAM Success Servlet, deployed under /&ltiam-deployment-path&gt/msofba-success can be used.",
		exampleValues = "https://myhost.com/auth/msofba-success",
		optional = false
	)
	private String msofbaSuccessUrl;

	// The width-by-height format such as "800x600" is not checked here; an unset value becomes an
	// empty Optional in MsOfbaConfig rather than null.
	@StringProperty(
		displayName = "MS-OFBA Display Size",
		description = "Optional value of the X-FORMS_BASED_AUTH_DIALOG_SIZE HTTP header as returned to the client in the MS-OFBA response. " +
			"This value determines the size of the window which is opened by the client when accessing the MS-OFBA Authentication URL. " +
			"It must follow the format &ltwidth in pixels&gtx&ltheight in pixels&gt. " +
			"If the size of the dialog box is not specified, the value \"660x495\" is used by the protocol client.",
		exampleValues = "800x600",
		optional = true
	)
	private String msofbaDialogSize;

	// Has no displayName, unlike the other properties, and is passed straight to the workflow
	// constructor as its last argument.
	@StringProperty(
		description = "The name of the request parameter telling the authentication application what page the user requested when he/she was redirected to the authentication application.",
		defaultValue = "Location",
		optional = true
	)
	private String locationParameterName;

	// Builds a new workflow on each call from the current field values, and ignores
	// userSpecificRoleTimeouts and context. The gateway configuration goes straight through to the
	// workflow, and the MS-OFBA settings are first bundled into an MsOfbaConfig.
	@Override
	public MsOfbaOneShotAuthenticationWorkflow createWorkflow(
			final AirlockGatewayConfig wafConfig,
			final ConfigurationContext context,
			final UserSpecificRoleTimeoutCalculator userSpecificRoleTimeouts) {

		// Converting userAgentPattern to a predicate here means the workflow tests User-Agent
		// strings without holding the Pattern itself; Optional.ofNullable maps an unset dialog
		// size to Optional.empty().
		final MsOfbaConfig msofbaConfig = MsOfbaConfig.builder()
			.userAgentMatcher(userAgentPattern.asMatchPredicate())
			.authUrl(msofbaAuthUrl)
			.successUrl(msofbaSuccessUrl)
			.dialogSize(Optional.ofNullable(msofbaDialogSize))
			.build();

		// Argument order matters: the constructor takes the gateway config, the MS-OFBA config,
		// then the browser redirect URL and the location parameter name, and the last two are both
		// strings, so swapping them would still compile.
		return new MsOfbaOneShotAuthenticationWorkflow(wafConfig, msofbaConfig, redirectUrl, locationParameterName);
	}

	// @Value makes every field private and final and the class final, with getters plus equals and
	// hashCode, so a built config cannot be changed once handed to the workflow; @Builder is the
	// only way createWorkflow constructs it.
	@Value
	@Builder
	public static class MsOfbaConfig {

		/**
		 * True when the whole User-Agent string matches the configured pattern, using the
		 * case-insensitive flag it was compiled with.
		 */
		Predicate<String> userAgentMatcher;
		/**
		 * The URL offered to the client for authentication, exactly as configured.
		 */
		String authUrl;
		/**
		 * The URL offered to the client as the return target after authentication, exactly as
		 * configured.
		 */
		String successUrl;
		/**
		 * Empty when no dialog size is configured, never null when built by createWorkflow.
		 */
		Optional<String> dialogSize;
	}
}
