/*
 * JAX-RS mapper that turns ConfigurationChangeException into an HTTP 500 response with the
 * FLOW_SESSION_EXPIRED error code. It passes status, code and the external URI info provider to
 * BaseExceptionMapper, which builds the response.
 */
package com.taldezo.iam.flow.shared.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.infrastructure.exception.BaseExceptionMapper;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.ConfigurationChangeException;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class ConfigurationChangeExceptionMapper extends BaseExceptionMapper<ConfigurationChangeException> {

    @Inject
    public ConfigurationChangeExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        super(Response.Status.INTERNAL_SERVER_ERROR, IamRestErrorCode.FLOW_SESSION_EXPIRED, uriInfo);
    }
}
