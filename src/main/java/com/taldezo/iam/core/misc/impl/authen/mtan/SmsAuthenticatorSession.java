/*
 * Holds all state of one SMS login between calls: the step to run next, the candidate phone
 * numbers and the chosen one, the token and its validity limit, and counters for tries and
 * retransmissions. The steps read and advance these fields, and the service reads the settings and
 * the two one-way flags.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.impl.token.MtanItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
class SmsAuthenticatorSession implements AuthenticationSession {

    final SmsAuthenticatorSettings settings;

    @Setter
    SmsAuthenticatorStep nextAuthenticationStep = SmsAuthenticatorStep.IDENTIFY_USER;

    /**
     * Never null: the setter copies the list or substitutes an empty one for null, and the getter
     * returns a read-only view.
     */
    List<MtanItem> availablePhoneNumbers = Collections.emptyList();
    @Setter
    @Getter
    MtanItem chosenPhoneNumber;

    int numberOfTriesToChooseAPhoneNumber;

    @Setter
    boolean isTokenResend;

    @Setter
    @Getter
    String username;
    @Setter
    @Getter
    Otp token;
    /**
     * Starts at Long.MAX_VALUE, the largest long, until a token sets a real limit.
     */
    @Setter
    @Getter
    long tokenValidUntil = Long.MAX_VALUE;
    /**
     * No setter; only increaseNumberOfTries changes it.
     */
    @Getter
    int numberOfTries;
    @Setter
    @Getter
    int numberOfRetransmissions;
    @Setter
    @Getter
    boolean flashMessage;
    @Setter
    @Getter
    String displayLanguage;

    /**
     * Both flags are one-way: their setters take no argument and can only switch them to true.
     */
    @Getter
    boolean userLocked;
    @Getter
    boolean stealthModeSimulation;

    public void increaseNumberOfTries() {
        numberOfTries++;
    }

    public List<MtanItem> getAvailablePhoneNumbers() {
        return Collections.unmodifiableList(availablePhoneNumbers);
    }

    public void setAvailablePhoneNumbers(List<MtanItem> availablePhoneNumbers) {
        if (availablePhoneNumbers == null) {
            this.availablePhoneNumbers = Collections.emptyList();
        } else {
            this.availablePhoneNumbers = new ArrayList<>(availablePhoneNumbers);
        }
    }

    /**
     * False for an empty list; stops at the first active item.
     */
    public boolean hasActivePhoneNumber() {
        boolean result = false;
        for (MtanItem number : availablePhoneNumbers) {
            if (number.isActive()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public void increaseNumberOfTriesToChooseAPhoneNumber() {
        numberOfTriesToChooseAPhoneNumber++;
    }

    public void setUserLocked() {
        userLocked = true;
    }

    public void setStealthModeSimulation() {
        stealthModeSimulation = true;
    }

}
