/*
 * Empty marker interface that event configuration types implement to be grouped under this type.
 */
package com.taldezo.iam.common.application.configuration.event;

public interface LoginappSubscribedEventConfig {
}
