package com.taldezo.iam.login.api.application.configuration.event;

/**
 * Database representation of configuration related to an event subscriber.
 */
public interface LoginappDomainEventSubscriberConfig {

}
