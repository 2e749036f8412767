package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.airlock.AirlockControlCookie;
import com.taldezo.iam.core.misc.util.airlock.AirlockEnvCookie;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.login.app.misc.configuration.oneshot.MsOfbaOneShotTargetApplication;
import com.taldezo.iam.login.app.misc.oneshot.AirlockOneShotAuthenticationWorkflow;
import com.taldezo.iam.login.app.misc.oneshot.OneShotContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

/**
 * Microsoft Forms-Based Authentication (MS-OFBA) oneshot authentication workflow implementation.
 * <p>
 * Implements the interaction with clients that implement the MS-OFBA protocol.
 */
public class MsOfbaOneShotAuthenticationWorkflow implements AirlockOneShotAuthenticationWorkflow {

	/**
	 * The client sets this header to "t" if the client is willing to store the returnUrl request header or set to "f",
	 * if the client is not going to store the returnUrl request header.
	 */
	private static final String MSOFBA_ACCEPTED_HEADER = "X-FORMS_BASED_AUTH_ACCEPTED";

	/**
	 * This header is sent by a front-end HTTP server to an HTTP client for forms-based authentication. The header
	 * value MUST contain an absolute URI.
	 */
	private static final String MSOFBA_REQUIRED_HEADER = "X-FORMS_BASED_AUTH_REQUIRED";

	/**
	 * The client returns the value of this header as-is when it redirects back to the original URL that requested the
	 * FBA response.
	 */
	private static final String MSOFBA_RETURN_URL_HEADER = "X-FORMS_BASED_AUTH_RETURN_URL";

	/**
	 * Optional header client would use to render the FBA web page.
	 */
	private static final String MSOFBA_DIALOG_SIZE_HEADER = "X-FORMS_BASED_AUTH_DIALOG_SIZE";

	private static final ELogger LOG = ELoggerFactory.getLogger(MsOfbaOneShotAuthenticationWorkflow.class);

	private final AirlockGatewayConfig wafConfig;
	private final MsOfbaOneShotTargetApplication.MsOfbaConfig msofbaConfig;
	private final String locationParameterName;
	private final String redirectUrl;

	/**
	 * Constructor.
	 *
	 * @param wafConfig             data of the current protected application
	 * @param msofbaConfig          MS-OFBA configuration
	 * @param redirectUrl           redirect URL to be used if the client does not accept MS-OFBA requests
	 * @param locationParameterName OFBA parameter name used for authentication URL and redirection URL
	 */
	public MsOfbaOneShotAuthenticationWorkflow(AirlockGatewayConfig wafConfig, MsOfbaOneShotTargetApplication.MsOfbaConfig msofbaConfig, String redirectUrl, String locationParameterName) {
		this.wafConfig = wafConfig;
		this.msofbaConfig = msofbaConfig;
		this.redirectUrl = redirectUrl;
		this.locationParameterName = locationParameterName;
	}

	@Override
	public void authenticate(HttpServletRequest request, HttpServletResponse response, OneShotContext context) {
		// Mark response as final. Otherwise, the client would send another request to fetch the original URL.
		markResponseAsFinal(response);

		// A request counts as MS-OFBA when it has a valid X-FORMS_BASED_AUTH_ACCEPTED header or a
		// matching User-Agent. Such a request gets a 403 with the MS-OFBA headers. Any other
		// request is redirected.
		if (requestRequiresMsofba(request)) {
			sendMsofbaRequiredResponse(response);
		} else {
			redirectClient(request, response);
		}
	}

	@SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "The redirect location corresponds to the " +
			"initially accessed URL as seen by the WAF. Therefore, a user would already have been tricked by an " +
			"attacker into visiting the malicious URL.")
	private void redirectClient(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Clients that are HTTP-only and do not accept MS-OFBA, simply redirect to the redirect URL.

			// Try to forward requested url + parameters to login application
			Optional<String> forwardLocation = AirlockEnvCookie.getUrlFromAirlockEnvironmentCookie(request,
					wafConfig.getEnvironmentCookiePrefix());

			// Additionally send redirect URL to AEL in an own HTTP parameter
			String urlWithLocationParameter = forwardLocation.map(wafUrl -> UrlUtils.addParameterToUrl(redirectUrl, locationParameterName, wafUrl))
					.orElse(redirectUrl);

			LOG.debug("Request does not require MS-OFBA. Redirecting client to the URL: " + urlWithLocationParameter);
			// sendRedirect commits the response, so the control cookie has to be added before this
			// call, as authenticate does.
			response.sendRedirect(urlWithLocationParameter);
		} catch (URISyntaxException | IOException e) {
			// Failures are only logged and never reach the caller, so the response goes out
			// without a redirect.
			LOG.error(LogTypes.CONFIGURATION_ERROR, "Failed redirecting client during MS-OFBA.", e);
		}
	}

	private void sendMsofbaRequiredResponse(HttpServletResponse response) {
		// MS-OFBA requires a status code of "403 Forbidden" for the forms-based authentication request.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);

		String successUrl = msofbaConfig.getSuccessUrl();
		// The success URL goes out twice: inside the auth URL under locationParameterName, and on
		// its own as the return URL header.
		String authUrlWithParameter = UrlUtils.addParameterToUrl(msofbaConfig.getAuthUrl(), locationParameterName, successUrl);
		Optional<String> dialogSize = msofbaConfig.getDialogSize();

		// Expecting the client to redirect to authUrlWithParameter and then to successUrl

		response.addHeader(MSOFBA_REQUIRED_HEADER, authUrlWithParameter);
		response.addHeader(MSOFBA_RETURN_URL_HEADER, successUrl);
		// The dialog size header is sent only when it is configured.
		dialogSize.ifPresent(size -> response.addHeader(MSOFBA_DIALOG_SIZE_HEADER, size));

		LOG.debug("Returning MS-OFBA required response with HTTP Status:  " + response.getStatus() + " and headers:");
		LOG.debug(String.format("%s: %s", MSOFBA_REQUIRED_HEADER, authUrlWithParameter));
		LOG.debug(String.format("%s: %s", MSOFBA_RETURN_URL_HEADER, successUrl));
		dialogSize.ifPresent(size -> LOG.debug(String.format("%s: %s", MSOFBA_DIALOG_SIZE_HEADER, size)));
	}

	private boolean requestRequiresMsofba(HttpServletRequest request) {
		// getHeader returns null for a missing header, so absent headers become empty Optionals.
		Optional<String> userAgent = Optional.ofNullable(request.getHeader("User-Agent"));
		Optional<String> msofbaAccepted = Optional.ofNullable(request.getHeader(MSOFBA_ACCEPTED_HEADER));

		LOG.debug("Checking whether MS-OFBA is required, based on the following headers (if present):");
		LOG.debug(String.format("%s: %s", MSOFBA_ACCEPTED_HEADER, msofbaAccepted.orElse("header is not present")));
		LOG.debug(String.format("%s: %s", "User-Agent", userAgent.orElse("header is not present")));

		//noinspection RedundantIfStatement
		if (msofbaAccepted.filter(header -> "t".equals(header) || "f".equals(header)).isPresent()) {
			LOG.debug(MSOFBA_ACCEPTED_HEADER + " header is present with an expected value, therefore MS-OFBA is required.");
			return true;
		} else if (msofbaAccepted.isPresent()) {
			LOG.debug(MSOFBA_ACCEPTED_HEADER + " header is present but its value is neither \"t\" nor \"f\", therefore it is ignored.");
		}

		// A missing User-Agent never matches, so without a valid accepted header the result is
		// false.
		if (userAgent.filter(msofbaConfig.getUserAgentMatcher()).isPresent()) {
			LOG.debug("User-Agent header matches the configured regular expression pattern, therefore MS-OFBA is required.");
			return true;
		}

		return false;
	}

	/**
	 * Mark response as final. Otherwise, the client would send another request to fetch the original URL.
	 *
	 * @param response Http response
	 */
	private void markResponseAsFinal(HttpServletResponse response) {
		// The control cookie uses the name from the WAF config. It is added before any branch, so
		// it reaches the client on both the 403 and the redirect paths.
		AirlockControlCookie cookie = new AirlockControlCookie();
		cookie.authFlowFinalResponse();
		response.addCookie(cookie.getControlCookie(wafConfig.getControlCookieName()));
	}
}
