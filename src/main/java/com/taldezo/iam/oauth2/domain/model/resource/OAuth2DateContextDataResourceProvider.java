package com.taldezo.iam.oauth2.domain.model.resource;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.contextdata.DateAndTimeContextDataItemNameConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2DateContextDataResourceProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Gets a specified context data item and adds a specified resource to the result. The item is formatted using the
 * configured date format.
 *
 * <p>If the requested context data property value is {@code null}, then the result will be empty. If the value is of
 * some other type than a Date, a {@link ViolationException} will be thrown.
 */
@LogicForConfig(OAuth2DateContextDataResourceProviderConfig.class)
public final class OAuth2DateContextDataResourceProvider implements OAuth2ResourceProvider {

    /** Logger. */
    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2DateContextDataResourceProvider.class);

    /** The resource identifier. */
    private final Provider<OAuth2ResourceIdentifier> identifier;

    /** The context data item to get. */
    private final Provider<DateAndTimeContextDataItemNameConfig> config;

    /** The resource date format. */
    private final Provider<FastDateFormat> dateFormat;

    /** Condition. */
    private final Provider<Optional<ClaimCondition>> condition;

    /**
     * DI constructor.
     *
     * @param identifier The resource identifier
     * @param config The context data item to get
     * @param dateFormat The date format
     * @param condition The claim condition
     */
    @Inject
    public OAuth2DateContextDataResourceProvider(
        Provider<OAuth2ResourceIdentifier> identifier,
        Provider<DateAndTimeContextDataItemNameConfig> config,
        Provider<FastDateFormat> dateFormat,
        Provider<Optional<ClaimCondition>> condition
    ) {
        this.identifier = identifier;
        this.config = config;
        this.dateFormat = dateFormat;
        this.condition = condition;
    }

    @Override
    public Optional<OAuth2ResourceResult> getResourceResult(
        PersistentUser user,
        Set<OAuth2Scope> givenScopes,
        OAuth2ClientId clientId
    ) {
        // With no condition configured, the resource is always produced. With a condition,
        // unmatched scopes give an empty result without logging.
        if (condition.get().isPresent() && !condition.get().orElseThrow().isSatisfied(givenScopes)) {
            return Optional.empty();
        }
        // A missing key and a stored null are treated alike: both give an empty value.
        Optional<Object> data = Optional.ofNullable(user.getContextData().get(config.get().getContextDataName()));
        if (data.isEmpty()) {
            // A missing value is only logged at info level and yields an empty result, so the
            // other resources can still be returned.
            LOG.info(
                String.format(
                    "Missing %s context data value for user %s: Failed to add value for resource %s.",
                    LogUtil.quote(config.get().getContextDataName()),
                    LogUtil.quote(user.getName()),
                    LogUtil.quote(identifier.get().getId())
                )
            );
            return Optional.empty();
        }
        // A value of the wrong type is a configuration or data error and throws. A missing value,
        // by contrast, is tolerated.
        if (!(data.get() instanceof Date)) {
            throw new ViolationException(
                String.format(
                    "Context data %s is not of type Date, but of type %s",
                    LogUtil.quote(config.get().getContextDataName()),
                    LogUtil.quote(data.get().getClass().getName())
                )
            );
        }
        // FastDateFormat.format(Object) takes a Date directly, so no cast is needed. It can be
        // shared across threads; for example, the pattern yyyy-MM-dd gives a ten-character string.
        return Optional.of(
            OAuth2ResourceResult
                .resourceResult()
                .add(identifier.get(), dateFormat.get().format(data.get()))
        );
    }
}
