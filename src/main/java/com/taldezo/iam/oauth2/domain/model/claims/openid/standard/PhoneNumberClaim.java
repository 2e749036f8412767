package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import com.taldezo.iam.common.domain.model.claims.StringClaim;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Locale;
import java.util.Optional;

/**
 * OpenID connect standard claim
 * <pre>
 *     phone_number
 * </pre>
 */
public final class PhoneNumberClaim extends StringClaim {

    private static final ELogger LOG = ELoggerFactory.getLogger(PhoneNumberClaim.class);

    public static final String PHONE_NUMBER_CLAIM_NAME = "phone_number";

    /**
     * Creates a phone number claim if the value is a valid phone number, otherwise no claim will be created.
     *
     * @param name the phone number. Claim name is {@value PHONE_NUMBER_CLAIM_NAME}. The claim value will be formatted
     *            in the E.164 format.
     * @param regionCode optional parameter, two-letter ISO 3166 region code used for parsing the phone number.
     */
    public static Optional<PhoneNumberClaim> phoneNumberClaim(String name, @Nullable String regionCode) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // With a null region code, the number must be written in international form with a
            // leading "+". Otherwise parsing throws and no claim is created.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(name, regionCode(regionCode));
            // E.164 drops spaces and separators, so "+41 44 123 45 67" becomes "+41441234567".
            String formatedPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            return Optional.of(new PhoneNumberClaim(formatedPhoneNumber));
        } catch (NumberParseException e) {
            // The log omits the offending value and returns empty instead of propagating the
            // exception.
            LOG.info("Unable to create phone number claim. Value could not be parsed to a phone number.");
            return Optional.empty();
        }
    }


    /**
     * Determines whether the input string matches a supported region code.
     *
     * @param regionCode two-letter ISO 3166 region code
     * @return {@code true} if the region code is supported
     */
    public static boolean isValidRegionCode(@Nonnull String regionCode) {
        // The input is upper-cased so that lower-case codes such as "ch" match the library's
        // supported regions.
        return PhoneNumberUtil.getInstance().getSupportedRegions().contains(regionCode.toUpperCase(Locale.getDefault()));
    }

    private static String regionCode(@Nullable String regionCode) {
        // Upper-cases the code the same way as isValidRegionCode. A null code is passed through as
        // null.
        return Optional.ofNullable(regionCode).map(s -> s.toUpperCase(Locale.getDefault())).orElse(null);
    }

    private PhoneNumberClaim(String phoneNumber) {
        super(PHONE_NUMBER_CLAIM_NAME, phoneNumber);
    }
}
