/*
 * Holds the license-restricted plugin configuration root for technical clients, pairing a required
 * repository configuration with an optional list of interceptor configurations. Values are filled
 * by the plugin framework or the Lombok builder and are read back only through the two getters.
 */
package com.taldezo.iam.admin.application.configuration.techclients;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.techclient.api.application.configuration.TechnicalClientInterceptorConfig;
import com.taldezo.iam.techclient.application.configuration.TechClientRepositoryConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Configuration root for technical clients.
 */
@Plugin( description = "Configuration for managing technical clients.",
         displayName = "Technical Clients Settings")
@PluginLicenseRestriction(
        moduleAffiliation = "TechClients"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class TechClientsConfig {

    /**
     * Required, so the framework rejects a configuration that omits the database access settings.
     */
    @PluginProperty(description = "A repository that allows to configure the DB access concerning technical clients.", optional = false)
    private TechClientRepositoryConfig repository;

    @PluginListProperty(displayName = "Technical Client Interceptors",
                        description = "Defines interceptors that get notified upon changes on technical clients.",
                        optional = true)
    private List<TechnicalClientInterceptorConfig> interceptors;

    public TechClientRepositoryConfig getRepository() {
        return repository;
    }

    /**
     * Hands out the stored list itself rather than a copy.
     */
    public List<TechnicalClientInterceptorConfig> getInterceptors() {
        return interceptors;
    }

}
