/*
 * Sets a configured Cache-Control value on an outgoing response. The value is read through a
 * provider on each call; when present, it is parsed into a CacheControl and applied, and a
 * property is stored on the request context.
 */
package com.taldezo.iam.common.infrastructure.response;

import com.taldezo.iam.common.domain.model.response.CacheControlResponseHeader;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.RuntimeDelegate;

import java.util.Optional;

public class CacheControlResponseHeaderServiceImpl implements CacheControlResponseHeaderService {
	
	/**
	 * The provider is queried on every call, not once at construction.
	 */
	private final Provider<CacheControlResponseHeader> cacheControlResponseHeader;

	@Inject
	public CacheControlResponseHeaderServiceImpl(Provider<CacheControlResponseHeader> cacheControlResponseHeader) {
		this.cacheControlResponseHeader = cacheControlResponseHeader;
	}

	@Override
	public Response.ResponseBuilder setCacheControlHeader(Response.ResponseBuilder response, ContainerRequestContext requestContext) {
		Optional<String> cacheControlHeaderValue = cacheControlResponseHeader.get().value();
		if (cacheControlHeaderValue.isPresent()) {
			// Stored before the header is applied, so later request processing can see that this
			// service set the header.
			requestContext.setProperty("disable-cache-control-override", true);
			return response.cacheControl(RuntimeDelegate.getInstance().createHeaderDelegate(CacheControl.class).fromString(cacheControlHeaderValue.get()));
		}
		// With no configured value, the builder comes back unchanged and no property is set.
		return response;
	}
}
