/*
 * Logs a user into a backend web application on their behalf by running a configured list of HTTP
 * steps, then copies selected cookies from the resulting cookie store onto the servlet response so
 * the user's browser holds the backend session. propagateIdentity builds one HttpClientContext and
 * one step context map, and every step receives both in turn; a step may read authentee data and
 * parameters from the map and add values for later steps. After the steps, the cookie mappings
 * pick which received cookies to set, and if none yields a cookie an exception is raised. When
 * forwarding is enabled, the last step runs without automatic redirects, and the Location it
 * recorded is checked against the allowed patterns before the user is redirected there.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.tanserver.LogTypes;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.RegexListPropertyValueReader;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.protocol.HttpContext;

@Plugin(description = "This identity propagator performs a login 'on behalf' of the user at "
		+ "a backend web application. It performs the necessary login steps to obtain an "
		+ "authenticated session from login into the backend application. "
		+ "Then it attaches the session cookie to the user's authenticated session, "
		+ "thus enabling access to the backend application."
		+ "<p>The login process is configured as a sequence of <i>on behalf login "
		+ "steps</i>. Each on behalf login step performs a HTTP operation and can "
		+ "store newly gathered information in an information storage for the next step. "
		+ "</p>"
		+ "<p>For example: A first on behalf login step executes a HTTP GET request "
		+ "on the web application's login page and extracts the CSRF protection token. "
		+ "A next on behalf login step submits the login form with username, password "
		+ "and the extracted CSRF token.</p>"
		+ "<p>Note that on behalf logins are not robust against changes of the web application. "
		+ "Therefore we recommend this identity propagation mechanism only for legacy "
		+ "application that do not provide another way for identity propagation.</p>")
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class OnBehalfLoginIdentityPropagator implements IdentityPropagator {
	private static final ELogger LOG = ELoggerFactory.getLogger(OnBehalfLoginIdentityPropagator.class);

	/**
	 * Supplies the shared HTTP context with its cookie store and both HTTP clients; the
	 * redirecting client comes from its builder with redirects switched on.
	 */
	@PluginProperty(description = "The HTTP client that connects to the web application.",
			displayName = "HTTP Client", optional = false)
	private HttpClientConfig httpClientConfig;

	/**
	 * Executed strictly in list order; with forwarding enabled, the last entry is the one whose
	 * redirect target may be sent to the user.
	 */
	@PluginListProperty(description = "Sequence of on behalf login steps that are performed to simulate the user's login process.",
			optional = false)
	@Singular
	private List<OnBehalfLoginStep> onBehalfLoginSteps;

	/**
	 * Each mapping is asked for one cookie; the number of mappings that yield a cookie decides
	 * success, so zero hits make propagation fail.
	 */
	@PluginListProperty(description = "A list of cookies that are expected from the web application and "
			+ "that propagated. Usually the only cookie to configure is the session cookie.",
			minElements = 1, optional = false)
	@Singular
	private List<CookieMapping> cookies;


	/**
	 * Besides enabling the redirect, this makes the last step run on a client that does not follow
	 * redirects, so its Location target is captured rather than fetched.
	 */
	@BooleanProperty(description =
			"If set, the user will be forwarded to the URL specified in the <code>Location</code> " +
			"header in the response of the last onBehalfLoginStep.<br/>" +
			"Note 1: The URL must match at least one regex in the allowedForwardLocationPatterns (see below).<br/>" +
			"Note 2: If set, the forward location sent in the response of the last onBehalfLoginStep" +
			" is not followed.<br/>" +
			"Note 3: If set and the response to the last onBehalfLoginStep does " +
			"not contain a Location header, the user is forwarded to the default forward location.",
			optional = true, defaultValue = "false")
	private boolean forwardUserToLastRedirectLocation;
	/**
	 * Must equal the field name, since the configuration validator reads the effective value under
	 * this name.
	 */
	private static final String FORWARD_USER_TO_LAST_REDIRECT_LOCATION_FIELD =
			"forwardUserToLastRedirectLocation";


	/**
	 * Each pattern must match the whole absolute URI string, because Matcher.matches is used; an
	 * empty list rejects every location.
	 */
	@RegexListProperty(
			description = "A list of regular expressions defining the allowed forward locations "
					+ "in the response of the last onBehalfLoginStep.<br/>"
					+ "This setting is only relevant if <code>forwardUserToLastRedirectLocation</code> is set to true. "
					+ "In that case the forward location must match "
					+ "at least one regex in order to be accepted. If the forward location does not match "
					+ "any regex, the default forward location is used."

					+ "<ul><li>Notice that the forward location "
					+ "will always be an absolute URL, relative URLs are not supported.</li>"
					+ "<li>Notice that the forward location is from the on behalf HTTP clients perspective, "
					+ "which might be different from the users perspective, if IAM is behind the Airlock "
					+ "Gateway (WAF). This is because the Airlock Gateway may rewrite the forward location.</li>"
					+ "<li>Note that URLs with any 'User Information' part in front of the host name "
					+ "(for example \"https://user@domain.com/\") "
					+ "are <b>never</b> accepted.</li></ul>",
			optional = true,
			exampleElements = "https?://domain/.*",
			caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE)
	@Singular
	private List<Pattern> allowedForwardLocationPatterns;
	/**
	 * Property name the validator uses both to read the pattern list and to report the violation.
	 */
	private static final String ALLOWED_FORWARD_LOCATION_PATTERNS_FIELD = "allowedForwardLocationPatterns";

	/**
	 * Rejects a configuration that enables forwarding while the pattern list is empty or unset,
	 * because isForwardLocationAllowed would then reject every location and the option could never
	 * take effect.
	 */
	@ConfigurationValidator
	static void checkAllowedForwardLocationsConfiguredIfForwardUserToRedirectLocationIsEnabled(
			final PluginConfiguration config, final ConfigurationEnvironment env,
			final ConfigurationContext context, final Environment validationEnvironment) throws ConfigurationException {

		if (BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, FORWARD_USER_TO_LAST_REDIRECT_LOCATION_FIELD,
				env, context) &&
				CollectionUtils.isEmpty(RegexListPropertyValueReader.effectiveRegexListConfigValue(config,
						ALLOWED_FORWARD_LOCATION_PATTERNS_FIELD, env, context))) {
			throw new PropertyConstraintViolationException(ALLOWED_FORWARD_LOCATION_PATTERNS_FIELD,
					config, env, context, "allowedForwardLocationPatterns must be configured if "
					+ "forwardUserToLastRedirectLocation is enabled.");

		}
	}

	/**
	 * Returns true only when a redirect to the last step's forward location was written to the
	 * response. Throws IdentityPropagatorException when a step fails or when no configured cookie
	 * was received.
	 */
	@Override
	public boolean propagateIdentity(final Authentee authentee, final HttpServletRequest request,
			final HttpServletResponse response, final List<KeyMultiValue> additionalInformationToPropagate,
			final Map<String, Object> parameters) throws IdentityPropagatorException {
		Preconditions.checkNotNull(authentee);
		LOG.info("Starting on behalf login identity propagation for authentee " + authentee.getName() + "...");

		// One context, and hence one cookie store, spans all steps, so cookies set by an earlier
		// response go out with later requests and can be read back afterwards.
		HttpClientContext httpContext = httpClientConfig.createHttpContextWithCookieStore();

		// Built before the steps run because every step reads from, and may write to, this map.
		Map<String, Object> ipStepContext = createIdentityPropagationStepContext(authentee, parameters);
		performIdentityPropagationSteps(additionalInformationToPropagate, httpContext, ipStepContext);
		// Must run after all steps, since it reads the cookie store that the steps filled.
		int numberOfSetCookies = writeAccessCookiesToResponse(response, httpContext);

		if (numberOfSetCookies > 0) {
			LOG.info("Completed on behalf login identity propagation for authentee " + authentee.getName() +
					". Set " + numberOfSetCookies + " access cookies.");
			return determineForwardLocation(httpContext, response);
		}

		LOG.info(LogTypes.SERVER_INFO_SYS,
				"None of the configured cookies was found. Identity propagation not possible.");
		// Reached only when no mapping found its cookie, so a login that produced no usable
		// session is reported as a failure and not as success.
		throw new IdentityPropagatorException("No access cookies found.");
	}

	/**
	 * Gives false when forwarding is off, when the last step recorded no forward location, or when
	 * that location fails isForwardLocationAllowed; only in the remaining case is a redirect sent
	 * and true returned.
	 */
	private boolean determineForwardLocation(final HttpContext httpContext, final HttpServletResponse response) {
		if (!forwardUserToLastRedirectLocation) {
			// No user forwarding to do.
			return false;
		}

		// The attribute is cleared before every step, so a value found here can only have come
		// from the last step.
		Optional<URI> absoluteForwardURI = Optional.ofNullable((URI) httpContext.
				getAttribute(AbstractSingleHTTPRequestOnBehalfLoginStep.FORWARD_LOCATION_URI_KEY)).
				filter(this::isForwardLocationAllowed);

		absoluteForwardURI.ifPresent(forwardURI -> {
			LOG.debug("Redirecting user to follow page " + LogUtil.quote(forwardURI.toString()));
			ServletUtils.sendPlainRedirect(response, forwardURI.toString());
		});

		return absoluteForwardURI.isPresent();
	}

	/**
	 * Checks in order: absolute URI, no user-info part, then a full match against at least one
	 * allowed pattern. For example, a relative URI such as /home is rejected at the first check,
	 * and an absolute URI carrying user@ before the host is rejected before any pattern is tried.
	 */
	private boolean isForwardLocationAllowed(final URI forwardLocation) {
		if (!forwardLocation.isAbsolute()) {
			LOG.warn(com.taldezo.iam.core.misc.authen.LogTypes.URL_DISALLOWED_SAT,
					"Rejecting forward location URI, because  it is not absolute: " + LogUtil.logSafeQuote(forwardLocation));
			return false;
		}

		if (StringUtils.isNotEmpty(forwardLocation.getUserInfo())) {
			LOG.warn(com.taldezo.iam.core.misc.authen.LogTypes.URL_DISALLOWED_SAT,
					"Rejecting forward location URI, because  it contains user information.");
			LOG.debug("Rejecting forward location URI, because  it contains user information: "
					+ LogUtil.logSafeQuote(forwardLocation));
			return false;
		}

		// Iterates in list order and stops at the first pattern that matches the entire string; an
		// empty list falls through to rejection.
		for (Pattern p : allowedForwardLocationPatterns) {
			if (p.matcher(forwardLocation.toString()).matches()) {
				return true;
			}
		}

		LOG.warn(com.taldezo.iam.core.misc.authen.LogTypes.URL_DISALLOWED_SAT,
				"Rejecting forward location URI, because none of the allowedForwardLocationPatterns"
						+ " matches: " + LogUtil.logSafeQuote(forwardLocation));
		return false;
	}

	/**
	 * Both clients stay open for the whole sequence and are closed when the loop ends or a step
	 * fails; an IOException, for example from closing, is rethrown as FailureException.
	 */
	private void performIdentityPropagationSteps(final List<KeyMultiValue> additionalInformationToPropagate,
			final HttpClientContext httpContext, final Map<String, Object> ipStepContext)
			throws IdentityPropagatorException {
		try (CloseableHttpClient redirectingClient = createRedirectingHttpClient();
			 CloseableHttpClient notRedirectingClient = createDefaultHttpClient()) {
			// The index advances only after a step succeeds; a failing step ends the loop by
			// throwing, so it is never retried.
			for (int i = 0; i < onBehalfLoginSteps.size();) {
				OnBehalfLoginStep step = onBehalfLoginSteps.get(i);
				// Example: with three steps and forwarding enabled, steps 0 and 1 follow redirects
				// and step 2 does not; with forwarding disabled, all three use the redirecting
				// client.
				CloseableHttpClient httpClient = disableAutoForwardingForStep(i)
						? notRedirectingClient
						: redirectingClient;

				// Cleared before each step so that a location recorded by an earlier step cannot
				// be mistaken for the last step's.
				httpContext.removeAttribute(AbstractSingleHTTPRequestOnBehalfLoginStep.FORWARD_LOCATION_URI_KEY);
				try {
					step.execute(httpClient, httpContext, ipStepContext, additionalInformationToPropagate);
					// Debug-only dump of the store after each successful step, showing which step
					// produced which cookie.
					logCookiesInCookieStore(httpContext);
					i++;
				} catch (OnBehalfLoginStepException e) {
					LOG.info("Failed to perform On Behalf Login Step: " + step.getClass().getCanonicalName());
					throw new IdentityPropagatorException(e);
				}
			}
		} catch (IOException e) {
			throw new FailureException(e);
		}
	}

	/**
	 * True only for the final index, and only when forwarding is enabled.
	 */
	private boolean disableAutoForwardingForStep(final int onBehalfLoginStepIdx) {
		return forwardUserToLastRedirectLocation && onBehalfLoginStepIdx == onBehalfLoginSteps.size() - 1;
	}

	private void logCookiesInCookieStore(final HttpClientContext httpContext) {
		if (LOG.isDebugEnabled()) {
			CookieStore cookieStore = httpContext.getCookieStore();
			if (cookieStore != null) {
				int i = 0;
				LOG.debug("Cookies in the cookie store after this step:");
				for (Cookie c: cookieStore.getCookies()) {
					LOG.debug(" cookie[" + i++ + "]= " + c.toString());
				}
			}
		}
	}

	/**
	 * Indexes the received cookies by name so each mapping can look up its cookie; if two cookies
	 * share a name, the one later in the store's list wins. Returns how many mappings produced a
	 * cookie; each such cookie is added to the response and audit-logged.
	 */
	private int writeAccessCookiesToResponse(final HttpServletResponse response, final HttpClientContext httpContext) throws IdentityPropagatorException {
		int numberOfSetCookies = 0;
		CookieStore cookieStore = httpContext.getCookieStore();
		List<Cookie> cookiesReceived = cookieStore.getCookies();
		Map<String, Cookie> sentCookies = new HashMap<>();
		for (Cookie cookie : cookiesReceived) {
			sentCookies.put(cookie.getName(), cookie);
		}
		for (CookieMapping cookieMapping : cookies) {
			jakarta.servlet.http.Cookie targetCookie = cookieMapping.getMappedCookie(sentCookies);
			if (targetCookie != null) {
				response.addCookie(targetCookie);
				numberOfSetCookies++;
				AuditLogger.log("Set cookie with name \"" + targetCookie.getName() + "\" for identity propagation.");
			}
		}
		return numberOfSetCookies;
	}

	/**
	 * Authentee context data is copied first and the parameters second, so a parameter overrides
	 * an authentee entry with the same key; for example, authentee {user=a} and parameters
	 * {user=b} give {user=b}.
	 */
	private Map<String, Object> createIdentityPropagationStepContext(final Authentee authentee,
			final Map<String, Object> parameters) {
		Map<String, Object> ipStepContext = new HashMap<>();
		ipStepContext.putAll(authentee.getContextDataContainer());
		ipStepContext.putAll(parameters);
		return ipStepContext;
	}

	/**
	 * Plain client from the configuration; a security or I/O error while building it becomes
	 * IdentityPropagatorException.
	 */
	private CloseableHttpClient createDefaultHttpClient() throws IdentityPropagatorException {
		try {
			return httpClientConfig.createHttpClient();
		} catch (GeneralSecurityException | IOException e) {
			throw new IdentityPropagatorException(e);
		}
	}

	/**
	 * Same configured builder as the plain client but with redirects enabled, used for every step
	 * except the last one when forwarding is on.
	 */
	private CloseableHttpClient createRedirectingHttpClient() throws IdentityPropagatorException {
		try {
			return httpClientConfig.getHttpClientBuilder().setRedirectsEnabled(true).build();
		} catch (GeneralSecurityException | IOException e) {
			throw new IdentityPropagatorException(e);
		}
	}
}
