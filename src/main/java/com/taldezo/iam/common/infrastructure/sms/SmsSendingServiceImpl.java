/*
 * Builds an Sms from an originator, a phone number and a text, normalizing the number against a
 * configured default country calling code and setting the flash flag, then passes it to the
 * wrapped SmsService only if that service judges it valid. A number that cannot be normalized
 * surfaces as a ViolationException before any send is attempted.
 */
package com.taldezo.iam.common.infrastructure.sms;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.domain.model.sms.Sms;
import com.taldezo.iam.common.domain.model.sms.SmsOriginator;
import com.taldezo.iam.common.domain.service.sms.SmsSendingService;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.text.ParseException;

import lombok.Builder;
import lombok.NonNull;

/**
 * Implements the {@link SmsSendingService} by using an internal {@link SmsService} implementation.
 *
 */
@Builder
public final class SmsSendingServiceImpl implements SmsSendingService {
    private static final ELogger LOG = ELoggerFactory.getLogger(SmsSendingServiceImpl.class);

    @NonNull
    private final SmsService smsService;
    /**
     * Copied onto every Sms this class builds; it is not chosen per message.
     */
    private final boolean flashMessageEnabled;
    @NonNull
    private final CountryCallingCode defaultCountryCode;

    @Override
    public void sendSms(final SmsOriginator originator, final PhoneNumber number, final String message) {
        Sms sms = createSmsFor(originator, number, message);
        // An invalid message is only logged and dropped, so the caller gets no exception or return
        // value telling it nothing was sent.
        if (!smsService.isValid(sms)) {
            LOG.info(String.format("Not sending any SMS because message %s is invalid", sms));
            return;
        }

        smsService.send(sms);
    }

    /**
     * Public so an Sms can be built without sending it; normalization happens here, so a bad
     * number throws even when only building.
     */
    public Sms createSmsFor(final SmsOriginator originator, final PhoneNumber number, final String message) {
        String normalizedPhoneNumber = normalizedPhoneNumber(number.getValue());
        return Sms.builder()
                .originator(originator.getValue())
                .phoneNumber(normalizedPhoneNumber)
                .message(message)
                .flashMessage(flashMessageEnabled)
                .build();
    }

    private String normalizedPhoneNumber(String phoneNumber) {
        try {
            // The configured default country code is passed with each raw number; a ParseException
            // is rethrown as the unchecked ViolationException, keeping the original as its cause.
            return PhoneUtils.normalizePhoneNumber(phoneNumber, defaultCountryCode.getCode());
        } catch (ParseException e) {
            throw new ViolationException("Could not normalize mobile phone number", e);
        }
    }
}
