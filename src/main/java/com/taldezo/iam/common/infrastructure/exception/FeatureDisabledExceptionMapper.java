/*
 * Answers a FeatureDisabledException with the response from ErrorResponse.notImplemented(), after
 * logging the request path and the exception message at info level. The message goes only to the
 * log and is not passed to the response built here.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.service.exception.FeatureDisabledException;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.apache.commons.lang3.Strings;

@Provider
public final class FeatureDisabledExceptionMapper implements ExceptionMapper<FeatureDisabledException> {

	private static final ELogger LOG = ELoggerFactory.getLogger(FeatureDisabledExceptionMapper.class);

	private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

	@Inject
	public FeatureDisabledExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		this.uriInfo = uriInfo;
	}

	@Override
	public Response toResponse(FeatureDisabledException exception) {
		// A leading "/" is added when it is missing, so "export" is logged as "/export", and the
		// result is quoted through LogUtil.
		String requestPath = LogUtil.logSafeQuote(Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/"));
		LOG.info(LogTypes.REST_EXCEPTION_HANDLER, "Feature disabled during call to " + requestPath + ": " + exception.getMessage());
		// No data from the exception reaches the builder; the response is whatever
		// notImplemented() provides.
		return ErrorResponse.notImplemented().build().toResponse();
	}

}
