/*
 * Declares the configuration plugin for OAuth 2.0 and OpenID Connect clients that exist only in
 * the configuration, holding their list. A validator method marked for the configuration framework
 * walks that list and refuses any client ID that appears twice. Lombok provides private fields,
 * getters, a builder with per-element adders and both constructors.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as.client;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;

@Plugin(displayName = "OAuth 2.0 Static Clients",
        description = "Static OAuth 2.0 / OpenID Connect clients." +
                      "<br>These clients only reside in the configuration.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2StaticClientsConfig {

    /**
     * Must equal the name of the list field, because the validator looks the list up by this key.
     */
    public static final String STATIC_CLIENT_LIST_PROPERTY = "staticClients";

    @PluginListProperty(description = "The list of static clients available to this AS.",
                        minElements = 1,
                        optional = false)
    @Singular
    List<OAuth2StaticClientConfig> staticClients;

    /**
     * Collects each client's effective ID into a set, and a failed add means the ID was seen
     * before. For IDs "a", "b", "a", the third client fails and the error is attached to its own
     * clientId property, leaving the first one unflagged. Only the first duplicate is reported per
     * run, since the method throws at once.
     */
    @ConfigurationValidator
    static void validateUniqueClientID(PluginConfiguration config,
                                       ConfigurationEnvironment env,
                                       ConfigurationContext context,
                                       Environment valEnv) throws ConfigurationException {
        List<PluginConfiguration> clients = effectivePluginListPropertyValue(config, STATIC_CLIENT_LIST_PROPERTY, env, context);
        Set<String> clientIds = new HashSet<>();
        for (PluginConfiguration client : clients) {
            String clientId = effectiveStringConfigValue(client, "clientId", env, context);
            if (!clientIds.add(clientId)) {
                throw new PropertyConstraintViolationException("clientId", client, env, context,
                                                               "Duplicate Client ID: " + quote(clientId));
            }
        }
    }
}
