/*
 * Lists the relative REST paths of the SAML2 SP SSO and SLO endpoints and exposes each as a
 * string, a relative URI or a slash-prefixed URI.
 */
package com.taldezo.iam.saml2.infrastructure.sp;

import java.net.URI;

public enum Saml2SpJerseyUrls {

	SSO_URI("saml2/sp/sso"),

	SSO_INIT_URI("saml2/sp/sso/init"),

	SLO_URI("saml2/sp/slo"),

	SLO_INIT_URI("saml2/sp/slo/init"),

	SLO_CONTINUE_URI("saml2/sp/slo/continue");

	private final String path;

	Saml2SpJerseyUrls(final String path) {
		this.path = path;
	}

	public String path() {
		return path;
	}

	public URI uri() {
		return URI.create(path);
	}

	/**
	 * For example, SLO_URI yields /saml2/sp/slo here but saml2/sp/slo from uri().
	 */
	public URI uriWithLeadingSlash() {
		return URI.create("/" + path);
	}
}
