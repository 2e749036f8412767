/*
 * Maps a UsernameTransformationException to 404 Not Found via the base mapper, the same status
 * used for NotFoundException and PasswordServiceViolationException.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.application.exception.UsernameTransformationException;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class UsernameTransformationExceptionMapper extends BaseExceptionMapper<UsernameTransformationException> {
    @Inject
    public UsernameTransformationExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        super(Response.Status.NOT_FOUND, uriInfo);
    }
}
