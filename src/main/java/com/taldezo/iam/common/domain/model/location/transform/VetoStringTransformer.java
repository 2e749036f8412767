/*
 * String transformer bound by @LogicForConfig to StringTransformationFailedConfig. It ignores its
 * input, including null, and always answers with a veto result.
 */
package com.taldezo.iam.common.domain.model.location.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.application.configuration.location.transform.StringTransformationFailedConfig;

import jakarta.inject.Inject;

@LogicForConfig( StringTransformationFailedConfig.class )
public class VetoStringTransformer implements StringTransformer {

	@Inject
	public VetoStringTransformer() {
	}

	@Override
	public TransformationResult<String> transform( String ignored ) {
		return TransformationResult.veto();
	}

}
