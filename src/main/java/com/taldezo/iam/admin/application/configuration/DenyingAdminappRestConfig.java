/*
 * Supplies an AdminappRestConfigSpec whose getters return constants instead of configured values.
 * It gives no username transformers, base URI, SMS config, request authentication config or hash
 * secret, keeps CSRF protection and link rewriting on, and uses the default page sizes. Instances
 * carry no fields, so every instance behaves alike and shares the two static defaults.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfig;
import com.taldezo.iam.common.application.configuration.CorsSettings;
import com.taldezo.iam.common.application.configuration.SmsServiceConfig;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.core.misc.util.password.hash.SHA256Base64PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Denies all access to the Adminapp REST API from clients other then the Adminapp GUI.",
        displayName = "Denying Adminapp REST API Configuration")
@NoArgsConstructor
@Builder
public class DenyingAdminappRestConfig implements AdminappRestConfigSpec {

    /**
     * Created once at class load and shared by all instances; Optional.of makes the hash function
     * always present.
     */
    private final static Optional<PasswordHash> DEFAULT_PASSWORD_HASH = Optional.of(new SHA256Base64PasswordHash());
    /**
     * CORS settings come from a CorsSettings builder prepared by PluginPropertyBuilderInitializer
     * with nothing set on it; they are built once and returned by every call.
     */
    private final static CorsSettings DEFAULT_CORS_SETTINGS = PluginPropertyBuilderInitializer.builder(CorsSettings.CorsSettingsBuilder.class).build();

    public List<UsernameTransformer> getUsernameTransformers() {
        // Collections.emptyList is immutable, so callers cannot add transformers to the returned
        // list.
        return Collections.emptyList();
    }

    public boolean isLinkResponseRewritingEnabled() {
        return true;
    }

    public Optional<String> getBaseUri() {
        return Optional.empty();
    }

    @Override
    public CorsSettings getCorsSettings() {
        return DEFAULT_CORS_SETTINGS;
    }

    @Override
    public Optional<SmsServiceConfig> getSmsServiceConfig() {
        return Optional.empty();
    }

    @Override
    public Optional<PasswordHash> getHashFunction() {
        return DEFAULT_PASSWORD_HASH;
    }

    @Override
    public Optional<String> getHashSharedSecret() {
        // Empty, so the hash function returned above is used without a shared secret.
        return Optional.empty();
    }

    public Optional<RequestAuthenticationConfig> getRequestAuthenticationConfig() {
        return Optional.empty();
    }

    @Override
    public boolean isCsrfProtected() {
        return true;
    }

    @Override
    public int getDefaultPageSize() {
        // DEFAULT_PAGE_SIZE_DEFAULT_VALUE is not declared here and comes in through
        // AdminappRestConfigSpec, as does MAX_PAGE_SIZE_DEFAULT_VALUE below.
        return DEFAULT_PAGE_SIZE_DEFAULT_VALUE;
    }

    @Override
    public int getMaxPageSize() {
        return MAX_PAGE_SIZE_DEFAULT_VALUE;
    }

}
