/*
 * Immutable value object describing one SMS to send: originator, recipient number, text, flash
 * flag and an optional expiration date. isExpired compares the expiration date with the current
 * time. toString masks the phone number and leaves out the message text.
 */
package com.taldezo.iam.core.misc.impl.sms.ucp;

import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Optional;

public class SmsData {

    private final String originator;
    private final String phoneNr;
    private final String message;
    private final boolean flashMsg;
    private final Optional<Date> expirationDate;

    public SmsData(String originator, String phoneNr, String message, boolean flashMsg) {
        // Passing null stores an empty Optional, meaning the message never expires.
        this(originator, phoneNr, message, flashMsg, null);
    }

    public SmsData(String originator, String phoneNr, String message, boolean flashMsg,
            Date expirationDate) {
        this.originator = originator;
        this.phoneNr = phoneNr;
        this.message = message;
        this.flashMsg = flashMsg;
        // A null date is turned into Optional.empty(), so getExpirationDate never returns null.
        this.expirationDate = expirationDate == null ? Optional.empty() : Optional.of(expirationDate);
    }

    public String getOriginator() {
        return originator;
    }

    public String getPhoneNr() {
        return phoneNr;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFlashMsg() {
        return flashMsg;
    }

    public Optional<Date> getExpirationDate() {
        return expirationDate;
    }

    public boolean isExpired() {
        // Without a date the result is false. Because before() is strict, a date equal to the
        // current instant is not yet expired.
        return expirationDate.isPresent() && expirationDate.get().before(new Date());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("originator", originator)
                .add("phoneNumber", PhoneUtils.maskPhoneNumber(phoneNr, 3))
                .add("flashMessage", flashMsg)
                .add("expirationDate", expirationDate).toString();
    }

}
