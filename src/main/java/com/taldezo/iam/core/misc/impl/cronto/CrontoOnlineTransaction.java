/*
 * Exposes an online transaction's rejection state and its optional OTP signature.
 */
package com.taldezo.iam.core.misc.impl.cronto;

import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;

import java.util.Optional;

public interface CrontoOnlineTransaction {

    boolean isRejected();

    Optional<CrontoOtp> getSignature();

}
