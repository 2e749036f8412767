package com.taldezo.iam.common.application.configuration.credential;

/**
 * Type of password repositories which can be used for request authentication.
 */
public interface PasswordRepositoryConfigForRequestAuthentication {
}
