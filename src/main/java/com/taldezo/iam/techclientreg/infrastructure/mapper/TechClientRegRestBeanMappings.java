/*
 * Registers one Orika class map from a flow result to the technical client registration flow
 * result transfer object, copying only the next step. The source side is read through a method
 * named nextStep, not through a bean-style getter.
 */
package com.taldezo.iam.techclientreg.infrastructure.mapper;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.techclientreg.api.infrastructure.transfer.response.TechClientRegFlowResultData;

import ma.glasnost.orika.MapperFactory;

/**
 * Orika mappings for OAuth 2.0 technical client registration flow REST resources.
 *
 */
public class TechClientRegRestBeanMappings {

	public TechClientRegRestBeanMappings(MapperFactory mapperFactory) {
		configureAll(mapperFactory);
	}

	private void configureAll(MapperFactory factory) {
		configureFlowResultData(factory);
	}

	private void configureFlowResultData(MapperFactory factory) {
		factory.classMap(FlowResult.class, TechClientRegFlowResultData.class)
			   .field("nextStep:{nextStep}", "nextStep")
			   .register();
	}
}
