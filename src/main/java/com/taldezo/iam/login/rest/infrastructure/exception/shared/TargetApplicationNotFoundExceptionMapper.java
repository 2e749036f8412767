/*
 * JAX-RS exception mapper, registered through @Provider, that turns a
 * TargetApplicationNotFoundException into a not-found error response and logs the unknown
 * application id at info level.
 */
package com.taldezo.iam.login.rest.infrastructure.exception.shared;

import com.taldezo.iam.authentication.application.service.targetapp.TargetApplicationRepository.TargetApplicationNotFoundException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import static com.taldezo.iam.base.infrastructure.error.ErrorResponse.notFound;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;

@Provider
public final class TargetApplicationNotFoundExceptionMapper implements ExceptionMapper<TargetApplicationNotFoundException> {

	private static final ELogger LOG = ELoggerFactory.getLogger(TargetApplicationNotFoundExceptionMapper.class);

	@Override
	public Response toResponse(TargetApplicationNotFoundException exception) {
		// The id is passed through logSafeQuote before it goes into the log line. The notFound()
		// response is built without the id.
		LOG.info("Target application with ID " + logSafeQuote(exception.getApplicationId().getApplicationId()) + " does not exist.");
		return notFound().build().toResponse();
	}

}
