/*
 * Maps a MessageFormattingException to an HTTP 500 error response through the shared base mapper.
 * It replaces the base logging with a single info line that carries only the exception message. It
 * also turns off stack-trace logging at error level for this exception type, so such failures
 * leave no error-level trace.
 */
package com.taldezo.iam.transactionapproval.infrastructure.mapper;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.message.MessageFormattingException;
import com.taldezo.iam.common.infrastructure.exception.BaseExceptionMapper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class MessageFormattingExceptionMapper extends BaseExceptionMapper<MessageFormattingException> {
    protected static final ELogger LOG = ELoggerFactory.getLogger(MessageFormattingExceptionMapper.class);

    @Inject
    public MessageFormattingExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        super(Response.Status.INTERNAL_SERVER_ERROR, uriInfo);
    }

    @Override
    protected void log(MessageFormattingException exception, ErrorData errorData) {
        // Only the message is logged here; the exception object is not passed on, so no stack
        // trace reaches this log line.
        LOG.info("Failed to create transaction approval message: " + exception.getMessage());
    }

    @Override
    protected boolean shouldLogStacktraceAsError(MessageFormattingException exception) {
        return false;
    }
}
