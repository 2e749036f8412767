/*
 * Sends the identity-verification SMS. The message text comes from the current
 * MtanMessageProvider. MtanSmsFactory combines that text with the Otp and the MtanItem into an
 * SMS, which SmsService sends.
 */
package com.taldezo.iam.publicselfservice.domain.service;

import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.domain.service.sms.MtanSmsFactory;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.flow.shared.api.domain.model.message.MtanMessageProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class SmsIdentityVerificationServiceImpl implements SmsIdentityVerificationService {

    private final SmsService smsService;
    private final MtanSmsFactory mtanSmsFactory;
    /**
     * A Provider, resolved on every send, so the text comes from the message provider current at
     * that time.
     */
    private final Provider<MtanMessageProvider> messageProvider;

    @Inject
    public SmsIdentityVerificationServiceImpl(final SmsService smsService,
                                              final MtanSmsFactory mtanSmsFactory,
                                              final Provider<MtanMessageProvider> messageProvider) {
        this.smsService = smsService;
        this.mtanSmsFactory = mtanSmsFactory;
        this.messageProvider = messageProvider;
    }

    @Override
    public void sendSms(final MtanItem mtanItem, final Otp otp) {
        // generateMtanMessage takes no arguments, so the Otp and MtanItem reach the SMS only
        // through the factory call on the next line.
        final String message = messageProvider.get().generateMtanMessage();
        smsService.send(mtanSmsFactory.createSmsFor(otp, mtanItem, message));
    }
}
