package com.taldezo.iam.common.domain.service.csp;

/**
 * Ensure that the Content-Security-Policy header in the response includes nonces, allowing all and only the inline script sources that will be used in
 * the rest of the request.
 */
public interface ContentSecurityPolicyService {
	/**
	 * This must run before inline script sources are emitted, because those sources must carry the
	 * nonce this call puts in the header.
	 */
	void applyPolicy();
}
