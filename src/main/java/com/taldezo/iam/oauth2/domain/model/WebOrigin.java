package com.taldezo.iam.oauth2.domain.model;

import com.taldezo.iam.core.misc.util.locale.LocaleUtil;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import java.net.URI;
import java.util.UUID;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class WebOrigin {

	private final URI uri;

	public static WebOrigin webOrigin(URI uri) {
		return new WebOrigin(uri);
	}

	/**
	 * Returns the serialized origin (scheme, host and non-default port) of an http or https URI.
	 * Any other URI gets a random unique value, so it never matches another origin.
	 */
	public String getOrigin() {
		// Relative, opaque or host-less URIs have no origin. A fresh UUID makes them differ from
		// every origin, even from the same URI on a second call.
		if (uri.getScheme() == null || uri.getHost() == null || !uri.isAbsolute()) {
			return UUID.randomUUID().toString();
		}
		String scheme = uri.getScheme().toLowerCase(LocaleUtil.getForSystemStrings());
		if (!isHttp(scheme) && !isHttps(scheme)) {
			return UUID.randomUUID().toString();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(scheme).append("://").append(uri.getHost().toLowerCase(LocaleUtil.getForSystemStrings()));
		if (isHttps(scheme) && uri.getPort() != -1 && uri.getPort() != 443) {
			sb.append(':').append(uri.getPort());
		} else if (isHttp(scheme) && uri.getPort() != -1 && uri.getPort() != 80) {
			sb.append(':').append(uri.getPort());
		}
		return sb.toString();
	}

	private static boolean isHttp(String scheme) {
		return "http".equals(scheme);
	}

	private static boolean isHttps(String scheme) {
		return "https".equals(scheme);
	}

}
