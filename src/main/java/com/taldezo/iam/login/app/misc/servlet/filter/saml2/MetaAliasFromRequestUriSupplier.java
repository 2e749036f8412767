/*
 * Reads the metaAlias by matching the whole request path against META_ALIAS_PATH_PATTERN and
 * returning its captured group, or an empty Optional when the path does not match.
 */
package com.taldezo.iam.login.app.misc.servlet.filter.saml2;

import com.taldezo.iam.core.misc.util.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.regex.Matcher;

/**
 * Extracts the metaAlias from an URI of the form {@code /SPAcs/metaAlias/MY_META_ALIAS}.
 */
public final class MetaAliasFromRequestUriSupplier implements MetaAliasSupplier {

	@Override
	public Optional<String> metaAlias(HttpServletRequest request) {
		Matcher matcher = META_ALIAS_PATH_PATTERN.matcher(ServletUtils.getPath(request));
		return Optional.ofNullable(matcher.matches() ? matcher.group(1) : null);
	}

}
