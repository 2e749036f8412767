/*
 * Factory abstraction that yields the login history repository a config describes.
 */
package com.taldezo.iam.common.application.configuration.loginhistory;

import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryRepository;

/**
 * Creates a {@link LoginHistoryRepository}.
 */
public interface LoginHistoryRepositoryConfig {

    LoginHistoryRepository getRepository();
}
