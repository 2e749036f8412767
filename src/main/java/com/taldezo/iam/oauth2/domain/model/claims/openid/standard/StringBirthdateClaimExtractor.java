/*
 * Builds the OpenID "birthdate" claim from a string stored in a user's context data field, parsed
 * with a configured DateTimeFormatter. extract gates on the optional scope condition, then chains
 * a non-blank string read, parseDate and the BirthdateClaim constructor. Any step that yields
 * empty ends with no claim. Parse failures are logged and turned into empty results rather than
 * thrown.
 */
package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

public final class StringBirthdateClaimExtractor implements UserClaimExtractor<BirthdateClaim> {

    private static final ELogger LOG = ELoggerFactory.getLogger(StringBirthdateClaimExtractor.class);
    private final DateTimeFormatter format;
    private final ContextDataClaimValueExtractor contextDataClaimValueExtractor;
    private final Optional<ClaimCondition> condition;

    @Builder
    public StringBirthdateClaimExtractor(@NonNull DateTimeFormatter format,
                                          @NonNull String contextDataField,
                                          @NonNull Optional<ClaimCondition> condition) {
        this.contextDataClaimValueExtractor = new ContextDataClaimValueExtractor(contextDataField, "birthdate");
        this.format = format;
        this.condition = condition;
    }

    @Override
    public Optional<BirthdateClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        // A condition that the token's scopes do not satisfy returns empty before the user is
        // read; with no condition the claim is always attempted.
        if (condition.isPresent()) {
            boolean isSatisfied = condition.get().isSatisfied(tokenClaimData.getScopes());
            if (!isSatisfied) {
                return Optional.empty();
            }
        }
        return contextDataClaimValueExtractor
                .extractNotBlankString(persistentUser)
                .flatMap(this::parseDate)
                .map(BirthdateClaim::new);
    }

    public Optional<String> claimName() {
        return Optional.of("birthdate");
    }

    /**
     * Returns empty instead of throwing when s does not match format, for example a value like
     * 1990/12/31 checked against an ISO local date pattern.
     */
    private Optional<LocalDate> parseDate(String s) {
        try {
            return Optional.of(LocalDate.parse(s, format));
        } catch (DateTimeParseException e) {
            // The warning carries only the pattern. The raw value, which comes from the user's
            // data, appears only in the debug entry and is passed through logSafeQuote there.
            LOG.warn(LogTypes.ILLEGAL_ARGUMENT,
                    String.format(
                            "Unable to create \"birthdate\" claim. Failed to parse with pattern %s",
                            LogUtil.quote(format.toString())));
            LOG.debug(String.format(
                    "Unable to create \"birthdate\" claim. Failed to parse date %s with pattern %s",
                    LogUtil.logSafeQuote(s), LogUtil.quote(format.toString())));
            return Optional.empty();
        }
    }
}
