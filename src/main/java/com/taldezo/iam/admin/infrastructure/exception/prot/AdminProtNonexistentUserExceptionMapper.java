/*
 * JAX-RS provider that turns a NonexistentUserException into a not-found error response with the
 * USER_NOT_FOUND error code. It logs the exception message at info level before building the
 * response.
 */
package com.taldezo.iam.admin.infrastructure.exception.prot;

import com.taldezo.iam.admin.infrastructure.service.user.NonexistentUserException;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Maps {@link NonexistentUserException} to the appropriate REST response.
 */
@Provider
public final class AdminProtNonexistentUserExceptionMapper implements ExceptionMapper<NonexistentUserException> {

    private static final ELogger LOG = ELoggerFactory.getLogger(AdminProtNonexistentUserExceptionMapper.class);

    @Override
    public Response toResponse(final NonexistentUserException exception) {
        LOG.info(exception.getMessage());
        // The exception message is not handed to the response builder; it appears only in the log
        // entry written above.
        return ErrorResponse.notFound().errorCode(IamRestErrorCode.USER_NOT_FOUND).build().toResponse();
    }
}
