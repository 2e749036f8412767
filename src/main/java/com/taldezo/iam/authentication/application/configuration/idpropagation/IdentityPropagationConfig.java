package com.taldezo.iam.authentication.application.configuration.idpropagation;

/**
 * Superinterface for all identity propagation plugins.
 */
public interface IdentityPropagationConfig {

}
