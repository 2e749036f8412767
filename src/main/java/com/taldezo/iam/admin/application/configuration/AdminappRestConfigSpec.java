/*
 * Declares the Adminapp-specific getters on top of RestConfigSpec, which AdminappRestConfig
 * implements, plus the page size defaults shared by its annotations and validators.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.common.application.configuration.CorsSettings;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.SmsServiceConfig;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import java.util.Optional;

public interface AdminappRestConfigSpec extends RestConfigSpec {

    /**
     * The max default 5000 is at least the page default 500, so default values pass
     * validateMaxPageSize.
     */
    int MAX_PAGE_SIZE_DEFAULT_VALUE = 5000;
    int DEFAULT_PAGE_SIZE_DEFAULT_VALUE = 500;

    Optional<SmsServiceConfig> getSmsServiceConfig();

    Optional<PasswordHash> getHashFunction();

    Optional<String> getHashSharedSecret();

    CorsSettings getCorsSettings();

    boolean isCsrfProtected();

    int getDefaultPageSize();

    int getMaxPageSize();
}
