/*
 * Reads request metadata that the Airlock WAF passes in environment cookies and turns it into
 * domain values: session termination reason, ML anomaly, fingerprinting penalty points and
 * notification, removed roles, virtual host, client IP, request and session IDs, request URL and
 * mTLS client certificate. Every lookup resolves the cookie prefix from the optional WAF settings
 * and the current request through the two providers, so nothing is cached between calls. Simple
 * values go through the shared decode path, which matches the cookie name, trims and URL-decodes
 * it. The other values are delegated to AirlockEnvCookie or AirlockWAFEnvValues. Unparsable
 * numbers, anomalies and URLs raise ViolationException, while invalid request or session IDs are
 * logged and dropped.
 */
package com.taldezo.iam.common.infrastructure.request;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.gateway.WafSettings;
import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.common.domain.model.request.RequestUrl;
import com.taldezo.iam.common.domain.model.request.VirtualHostName;
import com.taldezo.iam.common.domain.model.session.RemovedRole;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.model.session.WafClientFingerprintingNotification;
import com.taldezo.iam.common.domain.model.session.WafClientFingerprintingTotalPenaltyPoints;
import com.taldezo.iam.common.domain.model.session.WafMlAnomaly;
import com.taldezo.iam.common.domain.model.session.WafSessionTerminationReason;
import com.taldezo.iam.common.domain.service.request.AirlockEnvCookiesInformationService;
import com.taldezo.iam.core.misc.util.airlock.AirlockEnvCookie;
import com.taldezo.iam.core.misc.util.airlock.AirlockWAFEnvValues;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class AirlockEnvCookiesInformationServiceImpl implements AirlockEnvCookiesInformationService {

	private static final ELogger LOG = ELoggerFactory.getLogger(AirlockEnvCookiesInformationServiceImpl.class);
	/**
	 * These names are suffixes appended to the cookie prefix, so with prefix "AL_ENV_" the anomaly
	 * is read from "AL_ENV_ML_ANOMALY", matched ignoring case.
	 */
	private static final String SESSION_TERMINATION_REASON = "SESSION_TERMINATION_REASON";
	private static final String ML_ANOMALY = "ML_ANOMALY";
	private static final String CFP_TOTAL_PENALTY_POINTS = "CFP_TOTAL_PENALTY_POINTS";
	private static final String CFP_NOTIFICATION = "CFP_NOTIFICATION";
	private static final String REMOVED_ROLES = "REMOVED_ROLES";

	/**
	 * Both dependencies are providers and are dereferenced with get() inside each method, so every
	 * call sees the settings and request current at that moment.
	 */
	private final Provider<Optional<WafSettings>> wafConfig;
	private final Provider<HttpServletRequest> request;

	@Inject
	public AirlockEnvCookiesInformationServiceImpl(Provider<Optional<WafSettings>> wafConfig, Provider<HttpServletRequest> request) {
		this.wafConfig = wafConfig;
		this.request = request;
	}

	@Override
	public Optional<WafSessionTerminationReason> getWafSessionTerminationReason() {
		// flatMap lets parseReason reject an unknown value by returning empty instead of throwing.
		return getDecodedEnvironmentCookieValues(SESSION_TERMINATION_REASON).flatMap(WafSessionTerminationReason::parseReason);
	}

	@Override
	public Optional<WafMlAnomaly> getWafMlAnomaly() {
		return getDecodedEnvironmentCookieValues(ML_ANOMALY).map(AirlockEnvCookiesInformationServiceImpl::parseMlAnomaly);
	}

	/**
	 * Turns the NoSuchElementException from parseAnomaly into a ViolationException, with the input
	 * log-safely quoted in the message.
	 */
	private static WafMlAnomaly parseMlAnomaly(String anomalyState) {
		try {
			return WafMlAnomaly.parseAnomaly(anomalyState);
		} catch (NoSuchElementException e) {
			throw new ViolationException(String.format("Invalid client fingerprinting notification %s", LogUtil.logSafeQuote(anomalyState)), e);
		}
	}

	@Override
	public Optional<WafClientFingerprintingTotalPenaltyPoints> getWafCfpTotalPenaltyPoints() {
		return getDecodedEnvironmentCookieValues(CFP_TOTAL_PENALTY_POINTS).map(AirlockEnvCookiesInformationServiceImpl::parsePenaltyPoints).map(
				WafClientFingerprintingTotalPenaltyPoints::new);
	}

	/**
	 * For example "12" gives 12 and "-3" gives -3, but "12.5" or a value beyond int range throws
	 * ViolationException.
	 */
	private static int parsePenaltyPoints(String penaltyPoints) {
		try {
			return Integer.parseInt(penaltyPoints);
		} catch (NumberFormatException e) {
			throw new ViolationException(String.format("Invalid client fingerprinting score %s", LogUtil.logSafeQuote(penaltyPoints)), e);
		}
	}

	@Override
	public Set<RemovedRole> getRemovedRoles() {
		Optional<String> value = getDecodedEnvironmentCookieValues(REMOVED_ROLES);
		if (value.isEmpty() || Strings.CI.equals(value.get(), "none")) {
			return Collections.emptySet();
		} else {
			return Arrays.stream(value.get().split(",")).map(RemovedRole::parse).collect(Collectors.toSet());
		}
	}

	@Override
	public Optional<VirtualHostName> getVirtualHostName() {
		String virtualHostName = AirlockEnvCookie.getVirtualHostName(request.get(), getCookiePrefix());
		return Optional.ofNullable(virtualHostName).map(VirtualHostName::new);
	}

	@Override
	public Optional<WafClientFingerprintingNotification> getWafCfpNotification() {
		// Boolean.parseBoolean never throws: "TRUE" gives true, and any other text, such as "yes",
		// gives false.
		return getDecodedEnvironmentCookieValues(CFP_NOTIFICATION)
			.map(Boolean::parseBoolean)
			.map(WafClientFingerprintingNotification::new);
	}

	/**
	 * Reads the environment cookie with the configured prefix (default "AL_ENV_"), trimmed and URL-decoded.
	 */
	private Optional<String> getDecodedEnvironmentCookieValues(final String cookieName) {
		// trimToNull turns a blank value into null, which empties the Optional, so a cookie
		// holding only spaces counts as absent and is never decoded.
		return getEncodedEnvironmentCookie(cookieName)
			.map(Cookie::getValue)
			.map(StringUtils::trimToNull)
			.map(UrlUtils::urlDecode);
	}

	/**
	 * getCookies returns null when the request has no cookies, hence the guard. If several cookies
	 * match, only the first in request order is used.
	 */
	private Optional<Cookie> getEncodedEnvironmentCookie(final String cookieName) {
		Cookie[] cookies = request.get().getCookies();
		if (cookies == null) {
			return Optional.empty();
		}
		return Arrays.stream(cookies)
			.filter(cookie -> cookie.getName().equalsIgnoreCase(getCookiePrefix() + cookieName))
			.findFirst();
	}

	@Override
	public Optional<ClientIp> getClientIp() {
		String cookieClientIp = AirlockEnvCookie.getRemoteAddress(request.get(), getCookiePrefix());
		// A blank or missing value is only logged here. A non-null value is still wrapped as it
		// is.
		if (StringUtils.isBlank(cookieClientIp)) {
			LOG.info("Cannot read client IP from Airlock Environment Cookie. Are Gateway settings configured without using a Gateway?");
		}
		return Optional.ofNullable(cookieClientIp).map(ClientIp::new);
	}

	@Override
	public Optional<RequestId> getRequestId() {
		String cookieRequestId = AirlockEnvCookie.getRequestId(request.get(), getCookiePrefix());
		// An invalid ID is logged and filtered out, so the caller gets empty rather than an
		// exception.
		return Optional.ofNullable(cookieRequestId).filter(AirlockEnvCookiesInformationServiceImpl::validateRequestID).map(RequestId::new);
	}

	@Override
	public Optional<SessionId> getSessionId() {
		String cookieSessionId = AirlockEnvCookie.getSessionId(request.get(), getCookiePrefix());
		return Optional.ofNullable(cookieSessionId).filter(AirlockEnvCookiesInformationServiceImpl::validateSessionId).map(SessionId::new);
	}

	@Override
	public Optional<RequestUrl> getRequestUrl() {
		try {
			AirlockWAFEnvValues envValues = new AirlockWAFEnvValues(request.get().getCookies(), getCookiePrefix());
			// Both building the env values and converting the URL report bad URLs as the same
			// ViolationException.
			return envValues.getUrlFromAirlockEnvironmentCookie().map(toRequestUrl());
		} catch (URISyntaxException | MalformedURLException e) {
			throw new ViolationException("invalid URL from WAF environment cookie", e);
		}
	}

	@Override
	public Optional<ClientTlsCertificate> getMtlsClientCertificate() {
		try {
			String cookiePrefix = getCookiePrefix();
			LOG.debug(String.format("Trying to extract mTLS client certificate from cookie %s.", LogUtil.quote(cookiePrefix + "SSL_CLIENT_CERT")));
			AirlockWAFEnvValues envValues = new AirlockWAFEnvValues(request.get().getCookies(), cookiePrefix);
			// A cookie that fails to parse yields an invalid certificate that carries the error
			// message, so callers can tell "absent" (empty) apart from "present but unparsable".
			return Optional.ofNullable(envValues.getClientCertificate()).map(ClientTlsCertificate::validClientTlsCertificate);
		} catch (CertificateException | ParseException e) {
			return Optional.of(ClientTlsCertificate.invalidClientTlsCertificate(e.getMessage()));
		}
	}

	private static boolean validateRequestID(String requestId) {
		if (!RequestId.isValidRequestId(requestId)) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Invalid request id in Airlock Environment Cookie; ignoring");
			return false;
		}
		return true;
	}

	private static boolean validateSessionId(String sessionId) {
		if (!SessionId.isValidSessionId(sessionId)) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Invalid session id in Airlock Environment Cookie; ignoring");
			return false;
		}
		return true;
	}

	/**
	 * Optional.map cannot take a lambda that throws checked exceptions, so the URL exceptions are
	 * rethrown here as ViolationException.
	 */
	private static Function<String, RequestUrl> toRequestUrl() {
		return requestUrl -> {
			try {
				return new RequestUrl(requestUrl);
			} catch (URISyntaxException | MalformedURLException e) {
				throw new ViolationException("invalid URL from WAF environment cookie", e);
			}
		};
	}

	/**
	 * Falls back to "AL_ENV_" when no WAF settings are present. It is evaluated on each call, and
	 * inside the cookie filter once per cookie.
	 */
	private String getCookiePrefix() {
		return wafConfig.get().map(WafSettings::getEnvironmentCookiePrefix).orElse("AL_ENV_");
	}
}
