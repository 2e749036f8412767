/*
 * Contract for finding a request's metaAlias, plus the path pattern the implementations share.
 */
package com.taldezo.iam.login.app.misc.servlet.filter.saml2;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Allows extracting the metaAlias from the request.
 */
public interface MetaAliasSupplier {

	/**
	 * Matches any first segment, then /metaAlias/, then a 2 to 100 character alias, with an
	 * optional trailing slash; /SSORedirect/metaAlias/idp1/ captures idp1.
	 */
	Pattern META_ALIAS_PATH_PATTERN = Pattern.compile("/[^/]+/metaAlias/([a-zA-Z0-9][a-zA-Z0-9-_.]{1,99})/?");

	Optional<String> metaAlias(HttpServletRequest request);

}
