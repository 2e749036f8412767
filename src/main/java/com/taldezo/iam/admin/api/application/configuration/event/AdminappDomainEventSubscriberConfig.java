package com.taldezo.iam.admin.api.application.configuration.event;

// base interface for the domain subscribers
public interface AdminappDomainEventSubscriberConfig {
}
