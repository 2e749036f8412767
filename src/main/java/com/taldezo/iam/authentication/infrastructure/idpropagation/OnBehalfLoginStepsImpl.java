/*
 * Logs in to backends on behalf of the user by running the configured steps in order over one
 * cookie-keeping HTTP context. It then copies the backend cookies chosen by the cookie mappings
 * into the servlet response and may return a location to forward the browser to.
 * performOnBehalfLogin drives three stages in sequence. The steps fill the context's cookie store
 * and may set a forward location attribute, cookie writing reads the store, and forward
 * determination reads the attribute. Failures from steps, cookie mappings or client creation are
 * wrapped in FailureException.
 */
package com.taldezo.iam.authentication.infrastructure.idpropagation;

import com.taldezo.iam.authentication.domain.model.idpropagation.OnBehalfLoginSteps;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.impl.sso.onbehalflogin.AbstractSingleHTTPRequestOnBehalfLoginStep;
import com.taldezo.iam.core.misc.impl.sso.onbehalflogin.CookieMapping;
import com.taldezo.iam.core.misc.impl.sso.onbehalflogin.OnBehalfLoginStep;
import com.taldezo.iam.core.misc.impl.sso.onbehalflogin.OnBehalfLoginStepException;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Performs the configured on-behalf-login steps against backends during identity propagation and
 * passes the mapped backend cookies on to the response.
 */
public final class OnBehalfLoginStepsImpl implements OnBehalfLoginSteps {

	private static final ELogger LOG = ELoggerFactory.getLogger(OnBehalfLoginStepsImpl.class);

	private final Provider<ValueMapProvider> values;

	private final Provider<HttpClientConfig> httpClient;

	private final Provider<List<OnBehalfLoginStep>> onBehalfLoginSteps;

	private final Provider<List<CookieMapping>> cookieMappings;

	private final Provider<OnBehalfLoginSettings> settings;

	private final Provider<HttpServletResponse> response;

	private final SigningLogger signingLogger;

	@Inject
	public OnBehalfLoginStepsImpl(Provider<ValueMapProvider> values,
									 Provider<HttpClientConfig> httpClient,
									 Provider<List<OnBehalfLoginStep>> onBehalfLoginSteps,
									 Provider<List<CookieMapping>> cookieMappings,
									 Provider<OnBehalfLoginSettings> settings,
									 Provider<HttpServletResponse> response,
									 SigningLogger signingLogger) {
		this.values = values;
		this.httpClient = httpClient;
		this.onBehalfLoginSteps = onBehalfLoginSteps;
		this.cookieMappings = cookieMappings;
		this.settings = settings;
		this.response = response;
		this.signingLogger = signingLogger;
	}

	@Override
	public Optional<URI> performOnBehalfLogin() {
		// This single context is shared by every step and read afterwards for cookies and the
		// forward location, so it must outlive the step loop.
		HttpClientContext httpContext = httpClient.get().createHttpContextWithCookieStore();

		// Steps must run first because both later stages only read what the steps left in the
		// context.
		performIdentityPropagationSteps(httpContext);
		writeAccessCookiesToResponse(httpContext);
		return determineForwardLocation(httpContext);
	}

	private void performIdentityPropagationSteps(HttpContext httpContext) {
		// The value map is fetched once and the same map is passed to every step.
		Map<String, Object> data = values.get().provideValueMap();
		// Both clients are built once, reused for all steps and closed afterwards.
		try (CloseableHttpClient redirectingClient = createRedirectingHttpClient();
			 CloseableHttpClient notRedirectingClient = createDefaultHttpClient()) {
			int stepIndex = 0;
			// With an empty step list no step runs, but both clients are still created and closed.
			// An exception from a step ends the loop at once, so stepIndex advances only after a
			// successful step.
			while (stepIndex < onBehalfLoginSteps.get().size()) {
				OnBehalfLoginStep step = onBehalfLoginSteps.get().get(stepIndex);
				// Only the last step, and only when forwarding to the last redirect location is
				// enabled, uses the client from createHttpClient. All other steps use the client
				// with redirects enabled.
				CloseableHttpClient client = disableAutoForwardingForStep(stepIndex) ? notRedirectingClient : redirectingClient;
				// Clearing before each step means the attribute left after the loop can only come
				// from the last step. With three steps, a location set by step 1 is removed before
				// step 2 runs, so if step 2 sets none, no forward location is returned.
				httpContext.removeAttribute(AbstractSingleHTTPRequestOnBehalfLoginStep.FORWARD_LOCATION_URI_KEY);
				try {
					step.execute(client, httpContext, data, Collections.emptyList());
					stepIndex++;
				} catch (OnBehalfLoginStepException e) {
					throw new FailureException(e);
				}
			}
		} catch (IOException e) {
			throw new FailureException(e);
		}
	}

	private void writeAccessCookiesToResponse(HttpClientContext httpContext) {
		CookieStore cookieStore = httpContext.getCookieStore();
		// If the store holds two cookies with the same name, for example on different paths,
		// the first one is used.
		Map<String, Cookie> sentCookies = cookieStore.getCookies().stream().collect(Collectors.toMap(Cookie::getName, Function.identity(), (first, second) -> first));
		List<String> cookieNames = new ArrayList<>();
		// Each mapping is resolved against the name-keyed map of store cookies; a mapping that
		// yields null adds no cookie and no name.
		for (CookieMapping cookieMapping : cookieMappings.get()) {
			Optional<jakarta.servlet.http.Cookie> targetCookie = mapCookie(cookieMapping, sentCookies);
			if (targetCookie.isPresent()) {
				response.get().addCookie(targetCookie.get());
				String name = targetCookie.get().getName();
				cookieNames.add(name);
			}
		}

		// Logs to the signing log only when at least one cookie was added, and records only the
		// cookie names.
		if (!cookieNames.isEmpty()) {
			signingLogger.log("Added the following backend cookies to the response for identity propagation: " + cookieNames);
		}
	}

	private static Optional<jakarta.servlet.http.Cookie> mapCookie(CookieMapping mapping, Map<String, Cookie> sentCookies) {
		try {
			return Optional.ofNullable(mapping.getMappedCookie(sentCookies));
		} catch (IdentityPropagatorException e) {
			throw new FailureException(e);
		}
	}

	private Optional<URI> determineForwardLocation(HttpContext httpContext) {
		// With the setting off, any location left by the steps is ignored.
		if (!settings.get().forwardToLastRedirectLocation()) {
			return Optional.empty();
		}
		// A missing attribute yields an empty result; a present URI is returned only if it passes
		// isForwardLocationAllowed.
		return Optional.ofNullable((URI) httpContext
			.getAttribute(AbstractSingleHTTPRequestOnBehalfLoginStep.FORWARD_LOCATION_URI_KEY))
			.filter(this::isForwardLocationAllowed);
	}


	private boolean isForwardLocationAllowed(URI forwardLocation) {
		if (!forwardLocation.isAbsolute()) {
			LOG.warn(LogTypes.URL_DISALLOWED_SAT, "Rejecting forward location URI, because  it is not"
				+ " absolute: " + LogUtil.logSafeQuote(forwardLocation));
			return false;
		}
		if (StringUtils.isNotEmpty(forwardLocation.getUserInfo())) {
			LOG.warn(LogTypes.URL_DISALLOWED_SAT, "Rejecting forward location URI, because "
				+ " it contains user information.");
			// The full URI, which holds user information, is logged only at debug level; the
			// warning above leaves it out.
			LOG.debug("Rejecting forward location URI, because "
				+ " it contains user information: " + LogUtil.logSafeQuote(forwardLocation));
			return false;
		}
		for (Pattern p : settings.get().allowedForwardLocations()) {
			// matches() requires a pattern to cover the whole URI string, not just a part of it.
			if (p.matcher(forwardLocation.toString()).matches()) {
				return true;
			}
		}
		LOG.warn(LogTypes.URL_DISALLOWED_SAT, "Rejecting forward location URI, because "
			+ "none of the allowed forwardLocation patterns matches: " + LogUtil.logSafeQuote(forwardLocation));
		return false;
	}

	private boolean disableAutoForwardingForStep(int onBehalfLoginStepIdx) {
		// With forwarding enabled and three steps, this is true only for index 2.
		return settings.get().forwardToLastRedirectLocation() && onBehalfLoginStepIdx == onBehalfLoginSteps.get().size() - 1;
	}

	private CloseableHttpClient createDefaultHttpClient() {
		try {
			return httpClient.get().createHttpClient();
		} catch (GeneralSecurityException | IOException e) {
			throw new FailureException(e);
		}
	}

	private CloseableHttpClient createRedirectingHttpClient() {
		try {
			// Builds its own client from the configured builder with redirects explicitly enabled.
			return httpClient.get().getHttpClientBuilder().setRedirectsEnabled(true).build();
		} catch (GeneralSecurityException | IOException e) {
			throw new FailureException(e);
		}
	}

	/**
	 * Settings for {@link OnBehalfLoginStepsImpl}.
	 *
	 * @param forwardToLastRedirectLocation true if the redirect of the last step is not followed but its location is returned as forward location.
	 * @param allowedForwardLocations		regular expressions matching the allowed forward location URIs.
	 */
	public record OnBehalfLoginSettings(boolean forwardToLastRedirectLocation, List<Pattern> allowedForwardLocations) {
	}
}
