/*
 * Sends an mTAN verification SMS. The message provider supplies the text, the SMS factory combines
 * it with the OTP and with the MtanItem that supplies the target, and the SMS service sends the
 * result. No state is kept between calls, so each call builds and sends one independent message.
 */
package com.taldezo.iam.flow.shared.domain.service.mtan;

import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.domain.model.sms.Sms;
import com.taldezo.iam.common.domain.service.sms.MtanSmsFactory;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.flow.shared.api.domain.model.message.MtanMessageProvider;

import jakarta.inject.Inject;

public final class MtanVerificationOtpServiceImpl implements MtanVerificationOtpService {

    private final MtanMessageProvider messageProvider;
    private final MtanSmsFactory smsFactory;
    private final SmsService smsService;

    @Inject
    public MtanVerificationOtpServiceImpl(
      MtanMessageProvider messageProvider, MtanSmsFactory smsFactory, SmsService smsService) {
        this.messageProvider = messageProvider;
        this.smsFactory = smsFactory;
        this.smsService = smsService;
    }

    @Override
    public void sendVerificationSms(Otp otp, MtanItem mtanItem) {
        String message = messageProvider.generateMtanMessage();
        Sms sms = smsFactory.createSmsFor(otp, mtanItem, message);
        smsService.send(sms);
    }
}
