/*
 * Registers the subscription converter with the given Orika mapper factory on construction.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.mapper;

import ma.glasnost.orika.MapperFactory;

public class TechClientMapper {

    public TechClientMapper(MapperFactory factory) {
        factory.getConverterFactory().registerConverter(new SubscriptionConverter());
    }
}
