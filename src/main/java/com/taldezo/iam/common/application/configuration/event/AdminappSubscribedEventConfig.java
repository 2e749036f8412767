package com.taldezo.iam.common.application.configuration.event;

/**
 * Event configuration in the {@link com.taldezo.iam.adminapp.domain.model.configuration.subscriber.EventSubscriberConfig}.<br>
 * See also, {@link LoginappSubscribedEventConfig}
 * <p>
 * Implementing instances must be annotated with {@link com.taldezo.iam.plugin.api.annotation.config.Plugin},
 * which defines the available UI configurations for the events.
 *
 * @see LoginappSubscribedEventConfig
 */
public interface AdminappSubscribedEventConfig {
}
