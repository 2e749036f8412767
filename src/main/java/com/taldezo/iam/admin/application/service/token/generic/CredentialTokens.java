package com.taldezo.iam.admin.application.service.token.generic;

import com.taldezo.iam.core.misc.impl.persistency.CredentialData;

/**
 * Builds and recognises token ids from a username, e.g. "user1" gives "user1-current" and
 * "user1-next".
 */
final class CredentialTokens {

	private static final String CURRENT_SUFFIX = "-current";
	private static final String NEXT_SUFFIX = "-next";

	private CredentialTokens() {
	}

	/**
	 * Checks whether the token id ends with the {@value #CURRENT_SUFFIX} suffix.
	 */
	static boolean isCurrentId(String tokenId) {
		// Only the end is checked, so "a-next-current" counts as current, not next.
		return tokenId.endsWith(CURRENT_SUFFIX);
	}

	/**
	 * Checks whether the token id ends with the {@value #NEXT_SUFFIX} suffix.
	 */
	static boolean isNextId(String tokenId) {
		return tokenId.endsWith(NEXT_SUFFIX);
	}

	static String nextId(String username) {
		return username + NEXT_SUFFIX;
	}

	static String currentId(String username) {
		return username + CURRENT_SUFFIX;
	}

	/**
	 * A next credential counts as present only when it holds data.
	 */
	static boolean isNextVisible(CredentialData next) {
		return next != null && next.getData() != null;
	}

}
