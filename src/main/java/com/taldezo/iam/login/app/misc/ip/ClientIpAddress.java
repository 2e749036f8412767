/*
 * Resolves the client IP address of a servlet request once, at construction, through ServletUtils
 * and the Airlock gateway configuration, and keeps it as an InetAddress. The same address is
 * exposed as a plain address string through toString, as an IpAddress domain value, and in the
 * request log data and log context through rememberForLoggingOf. If resolution fails with
 * IllegalStateException and an environment cookie prefix is configured, a warning listing likely
 * configuration causes is logged. The exception is then rethrown, so no instance is created.
 */
package com.taldezo.iam.login.app.misc.ip;

import com.taldezo.iam.common.api.domain.model.request.IpAddress;
import com.taldezo.iam.common.domain.model.request.IpAddressImpl;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.IamLogUtil;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.core.misc.util.airlock.AirlockEnvCookie;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.LogTypes;
import com.google.common.net.InetAddresses;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.util.Objects;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class ClientIpAddress {
	private static final ELogger LOG = ELoggerFactory.getLogger(ClientIpAddress.class);

	@Getter
	private final InetAddress inetAddress;

	/**
	 * The request is checked for null here; the gateway configuration is passed on unchecked to
	 * ServletUtils and AirlockEnvCookie.
	 */
	public ClientIpAddress(HttpServletRequest request, AirlockGatewayConfig airlockGatewayConfig) throws IllegalArgumentException {
		Objects.requireNonNull(request, "request must not be null");
		this.inetAddress = extractIpAddress(request, airlockGatewayConfig);
	}

	private InetAddress extractIpAddress(HttpServletRequest request, AirlockGatewayConfig airlockGatewayConfig) {
		try {
			return ServletUtils.getRemoteInetAddress(request, airlockGatewayConfig);
		} catch (IllegalStateException e) {
			String airlockEnvironmentCookiePrefix = AirlockEnvCookie.getAirlockEnvironmentCookiePrefix(airlockGatewayConfig);
			// The warning is only logged when a cookie prefix is configured, because only then was
			// the address expected from the Airlock environment cookie.
			if (StringUtils.isNotBlank(airlockEnvironmentCookiePrefix)) {
				LOG.warn(LogTypes.IP_RESTRICTION_SAT,
						"Could not determine the client IP address based on the environment cookie sent from Airlock WAF. " +
								"Using the client IP address of the peer connected to Airlock IAM instead. The environment " +
								"cookie prefix in Airlock IAM is \"" + airlockEnvironmentCookiePrefix +
								"\". There may be the following reasons for the problem: " +
								"(a) No environment cookies are sent from Airlock WAF. Check settings on Loginapp mapping " +
								"in the Airlock WAF configuration. " +
								"(b) The environment cookie prefix in Airlock IAM does not match that of Airlock WAF. " +
								"(c) The client connects directly to the Loginapp (not via WAF). In this case do not configure " +
								"an environment cookie prefix in Airlock IAM.");
			}
			// Rethrown after logging, so the caller of the constructor still receives the failure.
			throw e;
		}
	}

	/**
	 * Remember for logging. The request is used for the IamLogUtil, the IP is used for setting
	 * the access log variable and putting onto the ELogger context.
	 *
	 * @param request application request
	 */
	public void rememberForLoggingOf(HttpServletRequest request) {
		// Both log targets receive the same text as toString, so request logs and ELogger entries
		// show the same client address.
		IamLogUtil.addRequestLogData(request, "clientIp", toString());
		ELoggerFactory.getLogContext().put("CLIENT_IP", toString());
	}

	public IpAddress getIpAddress() {
		// Goes through Guava's canonical text form, so an IPv6 address such as
		// 2001:db8:0:0:0:0:0:1 becomes 2001:db8::1 without brackets, while IPv4 stays in dotted
		// form.
		return IpAddressImpl.ipAddress(InetAddresses.toAddrString(inetAddress));
	}

	@Override
	public String toString() {
		return InetAddresses.toAddrString(inetAddress);
	}
}
