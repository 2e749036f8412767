/*
 * Common type for the client ID generator configurations, UUID and from-request.
 */
package com.taldezo.iam.techclientreg.application.configuration.registration.clientid;

public interface DcrClientIdGeneratorConfig {
}
