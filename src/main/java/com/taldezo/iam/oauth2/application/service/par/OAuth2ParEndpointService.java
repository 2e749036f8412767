/*
 * Contract for the PAR endpoint, which lets callers check whether the feature is off for an
 * authorization server and process a request for it.
 */
package com.taldezo.iam.oauth2.application.service.par;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParError;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface OAuth2ParEndpointService {
	boolean isParDisabled(AuthorizationServerId aCloudIamTenant);
	/**
	 * Outcomes come back as a Result holding either a response or a PAR error rather than an
	 * exception; the client id may be absent, and each parameter name maps to all its values.
	 */
	Result<OAuth2ParResponse, OAuth2ParError> handleParRequest(HttpServletRequest aServletRequest, AuthorizationServerId aCloudIamTenant, Optional<OAuth2ClientId> aClientId, Map<String, List<String>> aParameters);
}
