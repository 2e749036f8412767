/*
 * Turns an unconfigured authorization server exception raised in a REST endpoint into a not-found
 * error response carrying the authorization-server-not-found error code. The exception message is
 * logged at info level before the response is built.
 */
package com.taldezo.iam.oauth2.infrastructure.exception.rest;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.infrastructure.validation.UnconfiguredAuthorizationServerException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Exception mapper for {@link UnconfiguredAuthorizationServerException} for REST endpoints: produces "not found".
 */
@Provider
public final class OAuth2UnconfiguredAuthorizationServerExceptionMapper
      implements ExceptionMapper<UnconfiguredAuthorizationServerException> {

   private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2UnconfiguredAuthorizationServerExceptionMapper.class);

   @Override
   public Response toResponse(final UnconfiguredAuthorizationServerException exception) {
      LOG.info(exception.getMessage());
      // The shared ErrorResponse builder gives the body the common error format, with this
      // specific code added.
      return ErrorResponse.notFound().errorCode(IamRestErrorCode.AUTHORIZATION_SERVER_NOT_FOUND).build().toResponse();
   }
}
