/*
 * Maps a PasswordServiceViolationException to 404 Not Found through the base mapper, which is the
 * same status the NotFoundException mapper hands to it.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.application.service.password.PasswordServiceViolationException;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class PasswordServiceExceptionMapper extends BaseExceptionMapper<PasswordServiceViolationException> {
    @Inject
    public PasswordServiceExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        super(Response.Status.NOT_FOUND, uriInfo);
    }
}
