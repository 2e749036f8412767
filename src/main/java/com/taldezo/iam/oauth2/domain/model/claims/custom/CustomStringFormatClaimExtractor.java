/*
 * Builds a string claim by filling the placeholders of a configured pattern with the user's
 * context data, using the locale for system strings. extract applies the optional scope condition
 * first, then formats the pattern. A blank result or a formatting error leads to an empty result,
 * logged at info or warn level respectively. A bad pattern therefore drops the claim instead of
 * letting the FormatterException leave extract.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.core.misc.format.ExtendedMessageFormatReplacer;
import com.taldezo.iam.core.misc.format.FormatterException;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomStringFormatClaimConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides a user claim with a value formatted using {@link ExtendedMessageFormatReplacer}, with access to the user's
 * context data.
 */
@LogicForConfig(CustomStringFormatClaimConfig.class)
public final class CustomStringFormatClaimExtractor implements UserClaimExtractor<StringClaim> {

    private static final ELogger LOG = ELoggerFactory.getLogger(CustomStringFormatClaimExtractor.class);

    private final Provider<CustomStringClaimSettings> settings;

    @Inject
    public CustomStringFormatClaimExtractor(Provider<CustomStringClaimSettings> settings) {
        this.settings = settings;
    }

    @Override
    public Optional<StringClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        // The condition is checked before formatting, so a token whose scopes fail it skips the
        // placeholder work entirely. With no condition configured, formatting is always attempted.
        if (settings.get().condition().isPresent()
                && !settings.get().condition().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        }
        try {
            String value = ExtendedMessageFormatReplacer.replacePlaceholders(
                    settings.get().value(),
                    persistentUser.getContextData(),
                    LocaleUtil.getForSystemStrings()
            );
            // isNotBlank rejects null, empty and whitespace-only results alike, so none of these
            // ever becomes a claim value.
            if (StringUtils.isNotBlank(value)) {
                return Optional.of(new StringClaim(settings.get().claimName(), value));
            } else {
                LOG.info(String.format("String format claim %s evaluated to an empty value. Claim will not be included.",
                        LogUtil.quote(settings.get().claimName())));
            }
        } catch (FormatterException exception) {
            // Only FormatterException is caught here. The log message carries the raw pattern and
            // the exception text, so a misconfigured pattern can be traced from the log.
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
                    String.format("Error formatting the %s claim using pattern %s; claim will not be included. Error message: %s",
                            LogUtil.quote(settings.get().claimName()),
                            LogUtil.quote(settings.get().value()),
                            exception.getMessage()));
        }
        // Reached after either the blank-value branch or a caught formatting error.
        return Optional.empty();
    }

    /**
     * Reports the configured name whether or not extract would emit the claim.
     */
    public Optional<String> claimName() {
        return Optional.of(settings.get().claimName());
    }
}
