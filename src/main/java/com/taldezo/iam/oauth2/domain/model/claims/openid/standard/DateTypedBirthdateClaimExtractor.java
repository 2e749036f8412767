/*
 * Builds the OpenID Connect birthdate claim from one field of a user's context data, accepting the
 * value only when it is already a LocalDate or a java.util.Date. extract first checks the optional
 * scope condition, then asks the ContextDataClaimValueExtractor for the raw field value, narrows
 * it to a LocalDate in convert, and wraps it in a BirthdateClaim, which renders it as an ISO date
 * such as 2001-02-03. Any other value type is logged as a warning and yields no claim.
 */
package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import static com.taldezo.iam.oauth2.domain.model.claims.openid.standard.BirthdateClaim.BIRTHDATE_CLAIM_NAME;

import com.taldezo.iam.base.misc.date.LocalDateHelper;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;

import java.time.LocalDate;
import java.util.Date;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Extracts the OpenID Connect {@link BirthdateClaim} from given context data field. The context data field must be
 * either of type {@link Date} or {@link LocalDate}.
 */
public final class DateTypedBirthdateClaimExtractor implements UserClaimExtractor<BirthdateClaim> {

    private static final ELogger LOG = ELoggerFactory.getLogger(DateTypedBirthdateClaimExtractor.class);

    /**
     * Built once per instance from the configured field and the birthdate claim name; it reads
     * that field from each user passed to extract.
     */
    private final ContextDataClaimValueExtractor contextDataClaimValueExtractor;
    /**
     * Kept only so the warning in convert can name the field.
     */
    private final String contextDataField;
    /**
     * Empty means the claim is produced whatever scopes the token carries.
     */
    private final Optional<ClaimCondition> condition;

    @Builder
    public DateTypedBirthdateClaimExtractor(@NonNull String contextDataField,
                                            @NonNull Optional<ClaimCondition> condition) {
        this.contextDataClaimValueExtractor = new ContextDataClaimValueExtractor(contextDataField,
                                                                                 BIRTHDATE_CLAIM_NAME);
        this.contextDataField = contextDataField;
        this.condition = condition;
    }

    @Override
    public Optional<BirthdateClaim> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        // A present condition that the token's scopes fail suppresses the claim before any user
        // data is read.
        if (condition.isPresent() && !condition.get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        }

        return contextDataClaimValueExtractor
                .extract(persistentUser)
                .flatMap(this::convert)
                .map(BirthdateClaim::new);
    }

    public Optional<String> claimName() {
        return Optional.of(BIRTHDATE_CLAIM_NAME);
    }

    /**
     * The flatMap in extract only calls this with a present, non-null value; any other type, for
     * example the String "2001-02-03", is not parsed but logged with its runtime type name
     * (java.lang.String) and dropped.
     */
    private Optional<LocalDate> convert(@NonNull Object value) {
        if (value instanceof LocalDate localDate) {
            return Optional.of(localDate);
        }

        if (value instanceof Date date) {
            return Optional.of(LocalDateHelper.toLocalDate(date));
        }

        LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
                 String.format("Unable to extract date typed birthday claim. Context data field %s is not of type Date " +
                                       "nor LocalDate but of type %s.", contextDataField, value.getClass().getTypeName()));

        return Optional.empty();
    }
}
