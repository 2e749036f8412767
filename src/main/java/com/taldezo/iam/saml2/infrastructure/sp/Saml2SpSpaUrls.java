/*
 * Holds relative single-page-app paths for the SP SSO start page and the error message page, as
 * strings or URIs.
 */
package com.taldezo.iam.saml2.infrastructure.sp;

import java.net.URI;

public enum Saml2SpSpaUrls {

	UI_SSO_INIT_URI("ui/app/auth/saml2/sp/sso/init"),

	UI_ERROR_URI("ui/app/error/message");

	private final String path;

	Saml2SpSpaUrls(final String path) {
		this.path = path;
	}

	public String path() {
		return path;
	}

	public URI uri() {
		return URI.create(path);
	}
}
