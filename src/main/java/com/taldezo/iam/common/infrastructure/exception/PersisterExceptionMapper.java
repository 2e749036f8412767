/*
 * Maps a PersisterException to 500 Internal Server Error through the base mapper, and always asks
 * for the stack trace to be logged as an error.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class PersisterExceptionMapper extends BaseExceptionMapper<PersisterException> {
    protected static final ELogger LOG = ELoggerFactory.getLogger(GenericExceptionMapper.class);

    @Inject
    public PersisterExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        super(Response.Status.INTERNAL_SERVER_ERROR, uriInfo);
    }

    @Override
    protected boolean shouldLogStacktraceAsError(PersisterException exception) {
        // This answers yes for every PersisterException without looking at the exception, whereas
        // MultiExceptionMapper makes this choice from its cause.
        return true;
    }
}
