package com.taldezo.iam.flow.shared.domain.service.mtan;

import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.core.misc.impl.token.MtanItem;

/**
 * Sends one-time passwords by SMS to the target held in an mTAN item.
 */
public interface MtanVerificationOtpService {

    /**
     * Send a sms with mtan tan with target from given mtan data
     *
     * @param otp      to be send
     * @param mtanItem to read the target from
     */
    void sendVerificationSms(Otp otp, MtanItem mtanItem);
}
