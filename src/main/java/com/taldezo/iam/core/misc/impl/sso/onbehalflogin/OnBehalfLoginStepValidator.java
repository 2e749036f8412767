/*
 * Contract for checking a step's HTTP response, reporting failure or denied access through its two
 * exceptions.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import org.apache.hc.core5.http.ClassicHttpResponse;

public interface OnBehalfLoginStepValidator {

	void validateStep (ClassicHttpResponse resp) throws OnBehalfLoginAccessDeniedException, OnBehalfLoginStepException;

}
