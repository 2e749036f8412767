/*
 * Keeps the discovery metadata of one OpenID Connect provider in an expiring cache that reloads
 * after the configured interval. Each load fetches the metadata through the request client and
 * checks it against the configured client authentication method. Any incompatibility fails the
 * load, and reload failures go to a callback that logs a warning naming the provider. cached() is
 * the only read path and always uses the provider id given at construction.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.common.domain.service.cache.FailureTolerantExpiringCache;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectCompatibility;
import com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectCompatibilityResult;
import com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectConfigurationTokenEndpointAuthMethods;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.time.Duration;
import java.util.Optional;

public final class OpenIDConnectProviderMetadataCache {

    private static final ELogger LOG = ELoggerFactory.getLogger(OpenIDConnectProviderMetadataCache.class);

    /**
     * Keyed by ProviderId but holds a single entry, because every lookup uses the stored
     * providerId and the loader ignores the key.
     */
    private final FailureTolerantExpiringCache<ProviderId, OIDCProviderMetadata> metadataCache;

    private final ProviderId providerId;

    public OpenIDConnectProviderMetadataCache(OpenIDConnectProviderMetadataRequestClient client, ProviderId providerId, Duration cacheRefreshInterval, Optional<ClientAuthenticationMethod> configuredClientAuthMethod) {
        this.providerId = providerId;
        metadataCache = new FailureTolerantExpiringCache<>(
            cacheRefreshInterval,
            id -> loadCompatibleMetadata(client, configuredClientAuthMethod),
            (id, failure) -> LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Error while reloading provider metadata of " + LogUtil.logSafeQuote(providerId) + ". Previously fetched metadata will be used: " + failure.getMessage()));
    }

    public OIDCProviderMetadata cached() {
        return metadataCache.get(providerId);
    }

    private static OIDCProviderMetadata loadCompatibleMetadata(OpenIDConnectProviderMetadataRequestClient client, Optional<ClientAuthenticationMethod> configuredClientAuthMethod) {
        OIDCProviderMetadata metadata;
        try {
            metadata = client.executeRequest();
        } catch (OpenIDConnectProviderMetadataRequestException e) {
            // Wraps request errors in FailureException, so a failed fetch and a compatibility
            // rejection reach the cache as the same failure type.
            throw new FailureException("Error while requesting provider metadata: " + e.getMessage(), e);
        }
        OpenIDConnectCompatibility validator = OpenIDConnectCompatibility.builder()
            .metadata(metadata)
            .configuration(new OpenIDConnectConfigurationTokenEndpointAuthMethods(configuredClientAuthMethod))
            .build();
        OpenIDConnectCompatibilityResult compatibilityResult = validator.validate();
        Optional<String> incompatibilityMessage = compatibilityResult.getIncompatibilityMessage();
        // An incompatibility rejects the whole load, so unusable metadata is never returned;
        // warnings alone still let the metadata through after they are logged.
        if (incompatibilityMessage.isPresent()) {
            throw new FailureException("Incompatibilities with the provider detected:\n" + incompatibilityMessage.get());
        } else {
            compatibilityResult.getWarningMessage().ifPresent(s -> LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Compatibility check for this provider successful, but it yielded warnings:\n" + s));
        }
        return metadata;
    }
}
