/*
 * Marker type for key transport algorithm choices, and it declares no methods.
 */
package com.taldezo.iam.saml2.application.configuration;

public interface SamlKeyTransportAlgorithmConfig {
}
