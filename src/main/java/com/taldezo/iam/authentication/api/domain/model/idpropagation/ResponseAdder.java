package com.taldezo.iam.authentication.api.domain.model.idpropagation;

import com.taldezo.iam.authentication.api.application.configuration.idpropagation.ResponseAdderConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;

/**
 * Ties this logic to ResponseAdderConfig, so each such config maps to this interface.
 */
@LogicForConfig(ResponseAdderConfig.class)
public interface ResponseAdder {

	/**
	 * Adds the given value to the response
	 *
	 * @param value the value to be added
	 */
	void addToResponse(String value);
}
