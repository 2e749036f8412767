/*
 * String transformer that lowercases its whole input and always returns it as a plain value, never
 * stop or veto. @LogicForConfig binds it to LowercaseStringTransformerConfig.
 */
package com.taldezo.iam.common.domain.model.location.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.application.configuration.location.transform.LowercaseStringTransformerConfig;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;

import jakarta.inject.Inject;

@LogicForConfig( LowercaseStringTransformerConfig.class )
public class LowercaseStringTransformer implements StringTransformer {

	@Inject
	public LowercaseStringTransformer() {
	}

	@Override
	public TransformationResult<String> transform( String input ) {
		// The result depends on the locale from getForUserStrings; under Turkish rules, for
		// example, "I" becomes dotless "ı". A null input throws NullPointerException.
		return TransformationResult.value( input.toLowerCase( LocaleUtil.getForUserStrings() ) );
	}

}
