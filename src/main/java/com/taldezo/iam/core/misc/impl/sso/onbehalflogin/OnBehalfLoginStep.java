/*
 * Contract for one login step: it sends its HTTP request with the given client and shared context,
 * and may read and add entries in the step context map for later steps.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;

import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.protocol.HttpContext;

public interface OnBehalfLoginStep {

	void execute(CloseableHttpClient httpClient, HttpContext httpContext, Map<String, Object> ipStepContext,
			List<KeyMultiValue> additionalInformationToPropagate) throws OnBehalfLoginStepException;

}
