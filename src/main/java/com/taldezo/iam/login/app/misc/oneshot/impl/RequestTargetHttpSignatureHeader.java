package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeader;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Represents the (request-target) header which represents the target (method and path) of the request.
 */
@NoArgsConstructor
@Builder
@Plugin(displayName = "Request Target HTTP Signature Header", description =
		"The (request-target) header which represents the target (method and path) of the request.")
public final class RequestTargetHttpSignatureHeader implements HttpSignatureHeaderConfig {

	@Override
	public HttpSignatureHeader header() {
		// This class has no properties, so every instance returns the same fixed (request-target)
		// header.
		return HttpSignatureHeader.REQUEST_TARGET_HEADER;
	}

}
