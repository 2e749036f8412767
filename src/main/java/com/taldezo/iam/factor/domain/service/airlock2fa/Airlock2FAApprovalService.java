/*
 * Declares the approval operations for Airlock 2FA transactions, extending the pre-authentication
 * service with methods that take a message to approve. The approve methods start a transaction for
 * an account in different ways: a one-touch push to a chosen device or to all devices, an offline
 * QR code, both together, an online QR code, mobile-only, or a passcode. Each way returns its own
 * answer type. The remaining methods act on a running session: checking its status, aborting it,
 * fetching the offline QR image, validating an offline OTP and fetching exchange tokens. Abort and
 * offline validation return failures as the error side of a Result instead of throwing them.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileOnlyRedirectUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.MobileOnlyMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OfflineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchAndOfflineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OnlineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;

import java.time.Duration;
import java.util.Optional;

public interface Airlock2FAApprovalService extends Airlock2FAPreAuthenticationService {
    /**
     * Combines a one-touch push to the given device and an offline QR code in a single call with a
     * single answer type.
     */
    OneTouchAndOfflineQrCodeMessageApprovalAnswer approveWithOneTouchAndOfflineQrCode(Airlock2FAAccountId accountId, Airlock2FAAuthDevice customDevice, Airlock2FAMessage message);

    OneTouchMessageApprovalAnswer approveWithOneTouch(Airlock2FAAccountId accountId, Airlock2FAAuthDevice customDevice, Airlock2FAMessage message);

    /**
     * Takes no device, unlike approveWithOneTouch, yet returns the same
     * OneTouchMessageApprovalAnswer type.
     */
    OneTouchMessageApprovalAnswer approveWithPushToAll(Airlock2FAAccountId accountId, Airlock2FAMessage message);

    OfflineQrCodeMessageApprovalAnswer approveWithOfflineQrCode(Airlock2FAAccountId accountId, Airlock2FAAuthDevice customDevice, Airlock2FAMessage message);

    /**
     * Both the redirect URI and the duration are optional. An empty duration leaves the length up
     * to the implementation.
     */
    OnlineQrCodeMessageApprovalAnswer approveWithOnlineQrCode(Airlock2FAAccountId accountId,
                                                              Optional<Airlock2FAMobileOnlyRedirectUri> mobileOnlyRedirectUri,
                                                              Airlock2FAMessage message,
                                                              Optional<Duration> duration);

    /**
     * Launches transaction on the mobile device of the user and forwards the user to the correct app
     */
    MobileOnlyMessageApprovalAnswer approveWithMobileOnly(Airlock2FAAccountId accountId,
                                                          Optional<Airlock2FAMobileOnlyRedirectUri> mobileOnlyRedirectUri,
                                                          Airlock2FAMessage message);

     /**
      * Takes an auth session instead of separate account and session IDs, and reuses the status
      * answer type nested in Airlock2FAAuthenticationService.
      */
     Airlock2FAAuthenticationService.AuthenticationStatusAnswer checkTransactionAuthenticationStatus(Airlock2FAFuturaeAuthSession futuraeAuthSession);

     /**
      * A failed abort comes back as the Result's error side, not as a thrown exception. A
      * successful abort yields an ImmediateAuthenticationAnswer.
      */
     Result<ImmediateAuthenticationAnswer, FuturaeErrorResponseException> abortTransaction(Airlock2FAAccountId accountId, Airlock2FASessionId sessionId);

     /**
      * Returns the image for a QR code URL. Unlike abort and validation, this method does not wrap
      * its errors in a Result.
      */
     Airlock2FAQrCodeImage retrieveOfflineQrCodeImage(Airlock2FAAccountId accountId, Airlock2FAQrCodeUrl qrCodeUrl);

     /**
      * Checks an OTP against the session given by its ID. The success type is the answer nested in
      * Airlock2FAAuthenticationService.
      */
     Result<Airlock2FAAuthenticationService.ValidateOfflineQrCodeAnswer, FuturaeErrorResponseException> validateOfflineQrCode(Airlock2FAAccountId accountId, Airlock2FASessionId sessionId, Airlock2FAOtp otp);

     /**
      * Needs no session ID and answers at once with the same ImmediateAuthenticationAnswer type
      * that a successful abortTransaction returns.
      */
     ImmediateAuthenticationAnswer approveWithPasscode(Airlock2FAAccountId accountId, Airlock2FAPasscode passcode);

     /**
      * exchangeTokenLifetime is a Duration, while totalExchangeTokens is a plain int count of
      * exchange tokens.
      */
     Airlock2FAExchangeTokensAnswer fetchAuthenticationExchangeTokens(Airlock2FAAccountId accountId,
                                                                      Airlock2FASessionId sessionId,
                                                                      Duration exchangeTokenLifetime,
                                                                      int totalExchangeTokens,
                                                                      String uriSchema,
                                                                      String associatedDomain);
}
