package com.taldezo.iam.oauth2.domain.model.resource;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.contextdata.DateContextDataItemNameConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2LocalDateContextDataResourceProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.Set;

/**
 * Gets a specified context data item and adds a specified resource to the result. The item is formatted using the
 * configured date format.
 *
 * <p>If the requested context data property value is {@code null}, then the result will be empty. If the value is of
 * some other type than a LocalDate, a {@link ViolationException} will be thrown.
 */
@LogicForConfig(OAuth2LocalDateContextDataResourceProviderConfig.class)
public final class OAuth2LocalDateContextDataResourceProvider implements OAuth2ResourceProvider {

    /** Logger. */
    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2LocalDateContextDataResourceProvider.class);

    /** The resource identifier. */
    private final Provider<OAuth2ResourceIdentifier> identifier;

    /** The context data item to get. */
    private final Provider<DateContextDataItemNameConfig> config;

    /** The resource date format. */
    private final Provider<DateTimeFormatter> dateFormat;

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
    public OAuth2LocalDateContextDataResourceProvider(
        Provider<OAuth2ResourceIdentifier> identifier,
        Provider<DateContextDataItemNameConfig> config,
        Provider<DateTimeFormatter> dateFormat,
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
        // An absent condition means the resource is always produced. A condition that the given
        // scopes fail yields an empty result, which is not logged.
        if (condition.get().isPresent() && !condition.get().orElseThrow().isSatisfied(givenScopes)) {
            return Optional.empty();
        }
        // A null value and an absent entry in the context data both lead to the empty-result
        // branch.
        Optional<Object> data = Optional.ofNullable(user.getContextData().get(config.get().getContextDataName()));
        if (data.isEmpty()) {
            // A missing value is not an error. It is logged at info level and this provider
            // contributes nothing.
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
        // Any other type throws, including java.util.Date, which the sibling Date provider handles
        // instead.
        if (!(data.get() instanceof LocalDate)) {
            throw new ViolationException(
                String.format(
                    "Context data %s is not of type LocalDate, but of type %s",
                    LogUtil.quote(config.get().getContextDataName()),
                    LogUtil.quote(data.get().getClass().getName())
                )
            );
        }
        // The cast holds after the instanceof check. A pattern that asks for time fields, such as
        // HH, throws UnsupportedTemporalTypeException for a LocalDate.
        return Optional.of(
            OAuth2ResourceResult
                .resourceResult()
                .add(identifier.get(), dateFormat.get().format((LocalDate)data.get()))
        );
    }
}
