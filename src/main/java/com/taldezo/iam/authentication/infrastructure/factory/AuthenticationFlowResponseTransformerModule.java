/*
 * Makes AuthenticationFlowResponseTransformer the FlowResponseTransformer that other injectors
 * see; only the interface key is exposed and the implementation class stays private.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.infrastructure.mapper.AuthenticationFlowResponseTransformer;
import com.taldezo.iam.flow.infrastructure.transfer.response.FlowResponseTransformer;
import com.google.inject.PrivateModule;

public class AuthenticationFlowResponseTransformerModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(FlowResponseTransformer.class)
			.to(AuthenticationFlowResponseTransformer.class);
		expose(FlowResponseTransformer.class);
	}
}
