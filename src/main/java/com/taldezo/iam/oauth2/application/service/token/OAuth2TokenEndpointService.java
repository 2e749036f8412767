package com.taldezo.iam.oauth2.application.service.token;

import java.util.List;
import java.util.Map;

public interface OAuth2TokenEndpointService {
	/**
	 * Each parameter name maps to all of its values, so repeated parameters are kept.
	 */
	void handleTokenEndpoint(Map<String, List<String>> aParameters);
}
