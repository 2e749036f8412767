package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import com.taldezo.iam.common.domain.model.claims.StringClaim;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * OpenID connect standard claim
 * <pre>
 *     birthdate
 * </pre>
 */
public final class BirthdateClaim extends StringClaim {

    public static final String BIRTHDATE_CLAIM_NAME = "birthdate";

    /**
     * Creates a birthdate claim.
     *
     * @param birthDate the birth date. Claim name is {@value BIRTHDATE_CLAIM_NAME}
     */
    public BirthdateClaim(LocalDate birthDate) {
        // ISO_LOCAL_DATE renders the date as yyyy-MM-dd, so 7 March 1985 becomes "1985-03-07". A
        // null date throws when format is called.
        super(BIRTHDATE_CLAIM_NAME, birthDate.format(DateTimeFormatter.ISO_LOCAL_DATE));
    }
}
