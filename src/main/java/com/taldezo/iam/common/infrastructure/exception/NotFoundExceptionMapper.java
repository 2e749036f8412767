/*
 * Maps the persistence-layer NotFoundException to a 404 Not Found response. The base mapper builds
 * that response from just this status and the injected URI info provider.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class NotFoundExceptionMapper extends BaseExceptionMapper<NotFoundException> {
    @Inject
    public NotFoundExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        super(Response.Status.NOT_FOUND, uriInfo);
    }
}
