package com.taldezo.iam.common.application.configuration.event;

/**
 * Represents the configuration for creating a value map ready for subscriber events.<br>
 * <p>
 * Implementing instances must be annotated with {@link com.taldezo.iam.plugin.api.annotation.config.Plugin},
 * which defines the available UI configurations for the event providers.
 *
 * @see com.taldezo.iam.common.application.service.eventvaluemap.EventReadyValueMapProvider
 */
public interface EventReadyValueMapProviderConfig {
}
