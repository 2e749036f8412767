/*
 * Empty marker interface that the password repository configuration classes implement.
 */
package com.taldezo.iam.common.application.configuration.password.repository;

public interface PasswordRepositoryConfig {
}
