/*
 * Maps the persistence-layer NotUniqueException to a 409 Conflict response. The base mapper builds
 * that response from just this status and the injected URI info provider.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class NotUniqueExceptionMapper extends BaseExceptionMapper<NotUniqueException> {
    @Inject
    public NotUniqueExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        super(Response.Status.CONFLICT, uriInfo);
    }
}
