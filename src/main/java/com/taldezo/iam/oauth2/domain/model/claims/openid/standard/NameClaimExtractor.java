/*
 * Builds the OpenID Connect name claim by filling a configured placeholder format with the user's
 * whole context data rather than reading one field. Instances come from Lombok's builder or
 * all-args constructor, whose @NonNull fields make a null format or condition fail at
 * construction. extract checks the optional scope condition, formats with
 * ExtendedMessageFormatReplacer under the system-strings locale, and passes the text to
 * NameClaim.nameClaim, which returns no claim for a blank result.
 */
package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import static com.taldezo.iam.oauth2.domain.model.claims.openid.standard.NameClaim.NAME_CLAIM_NAME;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.format.ExtendedMessageFormatReplacer;
import com.taldezo.iam.core.misc.format.FormatterException;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/**
 * <p>Extracts the OpenID Connect {@link NameClaim}.</p>
 * <p>
 * The format taken as configuration is used by the {@link ExtendedMessageFormatReplacer}.
 * <p>
 * Example of format:
 *
 * <pre>
 *   {firstName} {lastName}
 * </pre>
 * <p>
 * The context data of the persistent user is used by the formatter.
 */
@Builder
@AllArgsConstructor
public final class NameClaimExtractor implements UserClaimExtractor<NameClaim> {

    private static final ELogger LOG = ELoggerFactory.getLogger(NameClaimExtractor.class);

    /**
     * Placeholder template, for example "{firstName} {lastName}", resolved against the context
     * data on every extract call.
     */
    @NonNull
    private final String format;
    @NonNull
    private final Optional<ClaimCondition> condition;

    @Override
    public Optional<NameClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        if (condition.isPresent() && !condition.get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        }

        // A FormatterException is caught and logged so a bad format or data leaves out just this
        // claim instead of failing the caller.
        try {
            var value = ExtendedMessageFormatReplacer.replacePlaceholders(format,
                                                                          persistentUser.getContextData(),
                                                                          LocaleUtil.getForSystemStrings());
            // A result that is empty or whitespace only, e.g. " ", yields Optional.empty() from
            // nameClaim.
            return NameClaim.nameClaim(value);
        } catch (FormatterException e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
                     "Error formatting the \"name\" claim. Claim will not be included.", e);
        }
        return Optional.empty();
    }

    public Optional<String> claimName() {
        return Optional.of(NAME_CLAIM_NAME);
    }
}
