/*
 * Sends the given Otp by SMS for the given MtanItem during identity verification.
 */
package com.taldezo.iam.publicselfservice.domain.service;

import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.core.misc.impl.token.MtanItem;

public interface SmsIdentityVerificationService {

    void sendSms(MtanItem mtan, Otp otp);

}
