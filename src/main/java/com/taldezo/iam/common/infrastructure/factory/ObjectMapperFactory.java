/*
 * Supplies HK2 injection with ObjectMapper instances built by JacksonConfigurator, so injected
 * mappers carry the REST application's Jackson settings.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.infrastructure.jackson.JacksonConfigurator;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.glassfish.hk2.api.Factory;

/**
 * HK2 factory that hands out an ObjectMapper configured like the one the REST application uses.
 */
public class ObjectMapperFactory implements Factory<ObjectMapper> {

    @Override
    public ObjectMapper provide() {
        return JacksonConfigurator.createObjectMapper();
    }

    /**
     * HK2 calls dispose when a provided mapper leaves its scope.
     */
    @Override
    public void dispose(ObjectMapper objectMapper) {
        // nothing to release
    }
}
