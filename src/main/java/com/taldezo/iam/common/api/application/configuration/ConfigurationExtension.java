package com.taldezo.iam.common.api.application.configuration;

/**
 * Common super type for all classes used to configure or enrich concrete logics of one particular entity. These
 * classes are enriching existing entities e.g. {@link RestApplicationConfiguration} entity which is linked in most of
 * the other entities and is used to configure REST implementations for this entity.
 */
public interface ConfigurationExtension {
}
