/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

public interface TimeoutProviderConfig {
}
