package com.taldezo.iam.common.domain.service.csp;

/**
 * Adds the necessary nonce(s) to a Content-Security-Policy header in order to support the 'strict CSP' approach, which allows to get rid of the 'unsafe-inline'
 * in your policy.
 *
 */
public interface ContentSecurityPolicyProcessor {

	/**
	 *
	 * @param cspHeader the raw csp header (to be customized) for this request.
	 * @return a new csp header, customized with the allowed values (typically nonces).
	 */
	String process(String cspHeader);
}
