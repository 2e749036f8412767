/*
 * Renders the policy by replacing every occurrence of the placeholder in the template with
 * 'nonce-<value>', single quotes included.
 */
package com.taldezo.iam.common.domain.service.csp;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ContentSecurityPolicy {

	private final String noncePlaceHolder;

	private final String policyTemplate;

	public String render(CspNonce nonce) {
		return policyTemplate.replace(noncePlaceHolder, "'nonce-" + nonce.nonce() + "'");
	}
}
