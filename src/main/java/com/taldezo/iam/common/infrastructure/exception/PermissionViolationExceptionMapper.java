/*
 * Turns a PermissionViolationException into a bare 403 Forbidden with no error code, and logs the
 * exception message at info level.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.domain.model.permission.PermissionViolationException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public class PermissionViolationExceptionMapper implements ExceptionMapper<PermissionViolationException> {
    private static final ELogger LOG = ELoggerFactory.getLogger(PermissionViolationExceptionMapper.class);

    @Override
    public Response toResponse(PermissionViolationException exception) {
        // No URI info is injected here, so unlike the path-aware mappers this log line has only
        // the message, with no log type and no request path.
        LOG.info("Permission denied: " + exception.getMessage());
        return ErrorResponse.forbidden().build().toResponse();
    }
}
