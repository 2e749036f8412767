package com.taldezo.iam.common.domain.service.phone;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.domain.model.phone.VisiblePhoneNumberDigits;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import java.text.ParseException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/**
 * Service delegating to
 * {@link com.taldezo.iam.core.misc.util.phone.PhoneUtils}.
 */
@AllArgsConstructor(onConstructor_ = @Inject, access = AccessLevel.PACKAGE)
@Builder
public class PhoneNumberService {

    @NonNull
    private final VisiblePhoneNumberDigits visiblePhoneNumberDigits;

    @NonNull
    private final CountryCallingCode countryCallingCode;

    private static final ELogger LOG = ELoggerFactory.getLogger(PhoneNumberService.class);

    /**
     * Mask a phone number for obfuscation, keeping the configured number of visible digits.
     *
     * @param phoneNumber phone number to mask
     * @return masked phone number
     */
    public String maskPhoneNumber(final String phoneNumber) {
        return PhoneUtils.maskPhoneNumber(phoneNumber, visiblePhoneNumberDigits.getCount());
    }

    /**
     * Parse and normalize a given phone number in string format, using the configured country
     * calling code.
     *
     * @param phoneNumber phone number in string format
     * @return normalized phone number
     */
    public String normalizePhoneNumber(final String phoneNumber) {
        try {
            return PhoneUtils.normalizePhoneNumber(phoneNumber, countryCallingCode.getCode());
        } catch (final ParseException e) {
            // The phone number itself is left out of the log. Callers only ever see a
            // ViolationException for unparseable input.
            LOG.debug("Service failure parsing the phone number");
            throw new ViolationException("Error while parsing mobile phone number", e);
        }
    }

    /**
     * Parse and normalize a given phone number, using the configured country calling code.
     *
     * @param phoneNumber phone number to parse
     * @return normalized phone number
     */
    public PhoneNumber normalizePhoneNumber(final PhoneNumber phoneNumber) {
        // This delegates to the String overload, so both overloads share one parsing rule and one
        // error mapping.
        return PhoneNumber.phoneNumber(normalizePhoneNumber(phoneNumber.getValue()));
    }

    /**
     * Validate a given phone number in string format.
     *
     * @param phoneNumber phone number in string format
     * @return false if the phone number is not parseable, true otherwise
     * @see #normalizePhoneNumber(String)
     */
    public boolean isValidPhoneNumber(final String phoneNumber) {
        // Only ViolationException, which normalizePhoneNumber raises for a ParseException, counts
        // as invalid. Any other runtime exception propagates to the caller.
        try {
            normalizePhoneNumber(phoneNumber);
            return true;
        } catch (final ViolationException e) {
            return false;
        }
    }
}
