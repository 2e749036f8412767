/*
 * Contract for an asynchronous challenge token whose stored response is either an OTP or a
 * rejection, with an expiry check and owner lookup.
 */
package com.taldezo.iam.core.misc.impl.token.cronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.token.Token;

import java.util.Date;
import java.util.Optional;

/**
 * The Token for an asynchronous Cronto challenge.
 */
public interface CrontoChallengeToken extends Token
{
     /**
      * Stored in place of an OTP to record that the challenge was rejected.
      */
     String REJECTED = "---REJECTED---";

     boolean isExpiredAt ( Date date );

     Optional<CrontoOtp> getResponse ();

     boolean isRejected ();

     void setResponse ( CrontoOtp response );

     void setRejected ();

     UserId getUserId ();
}
