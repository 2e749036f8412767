/*
 * Supplies one OAuth2 resource entry whose value is read from the user's context data under a
 * configured item name. getResourceResult first checks the optional claim condition against the
 * granted scopes, then looks up the context data, and pairs the configured resource identifier
 * with the value it finds. A missing value yields an empty result and an info log line, while a
 * present value that is not a String aborts the call with a ViolationException. The identifier,
 * item-name config and condition are injected as Providers and resolved on each call.
 */
package com.taldezo.iam.oauth2.domain.model.resource;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2StringContextDataResourceProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;

/**
 * Adds a value from the context data and add it as resource.
 */
@LogicForConfig(OAuth2StringContextDataResourceProviderConfig.class)
public final class OAuth2StringContextDataResourceProvider implements OAuth2ResourceProvider {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2StringContextDataResourceProvider.class);

    private final Provider<OAuth2ResourceIdentifier> identifier;
    private final Provider<StringContextDataItemNameConfig> config;
    private final Provider<Optional<ClaimCondition>> condition;

    @Inject
    public OAuth2StringContextDataResourceProvider(
            Provider<OAuth2ResourceIdentifier> identifier,
            Provider<StringContextDataItemNameConfig> config,
            Provider<Optional<ClaimCondition>> condition) {
        this.identifier = identifier;
        this.config = config;
        this.condition = condition;
    }

    @Override
    public Optional<OAuth2ResourceResult> getResourceResult(PersistentUser user, Set<OAuth2Scope> givenScopes,
            OAuth2ClientId clientId) {
        // An absent condition means the resource is produced unconditionally; a present one that
        // the given scopes do not satisfy suppresses the resource before any context data is read.
        if (condition.get().isPresent() && !condition.get().get().isSatisfied(givenScopes)) {
            return Optional.empty();
        }
        // A name with no entry and a name mapped to null both become an empty Optional here, so
        // both take the missing-value branch.
        Optional<Object> data = Optional.ofNullable(user.getContextData().get(config.get().getContextDataName()));

        if (data.isEmpty()) {
            // A missing value is not treated as an error: it is only logged, and the caller gets
            // no resource.
            LOG.info(String.format("Missing %s context data value for user %s: Failed to add value for resource %s.",
                    LogUtil.quote(config.get().getContextDataName()),
                    LogUtil.quote(user.getName()),
                    LogUtil.quote(identifier.get().getId())));
            return Optional.empty();

        } else {
            // Only String values are accepted; for example an Integer stored under the configured
            // name fails here, with its class name in the message, instead of being added.
            if (!(data.get() instanceof String)) {
                throw new ViolationException(String.format("Context data %s is not of type String, but of type %s",
                        LogUtil.quote(config.get().getContextDataName()),
                        LogUtil.quote(data.get().getClass().getName())));
            }
            return Optional.of(OAuth2ResourceResult.resourceResult()
                    .add(identifier.get(), data.get()));
        }
    }
}
