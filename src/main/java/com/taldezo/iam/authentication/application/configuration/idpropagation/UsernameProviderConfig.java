/*
 * Empty marker interface for username provider configuration types; declares no methods.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

public interface UsernameProviderConfig {}
