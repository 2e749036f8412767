/*
 * Converts each Futurae deferred approval DTO into its domain deferred answer through five static
 * overloads of mapDeferredApprovalResponse. The overload is chosen at compile time by the DTO's
 * static type. Every overload wraps the session id with airlock2FASessionId. The remaining fields
 * depend on what the approval kind offers: QR code URLs, a QR image from a data URI, mobile auth
 * links or an optional number challenge.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId.airlock2FASessionId;
import static com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage.ofDataUri;

import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileAuthUniversalLink;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileAuthUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMultiNumberedChallenge;
import com.taldezo.iam.factor.domain.model.airlock2fa.MobileOnlyDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OfflineQrCodeDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OnlineQrCodeDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeMobileOnlyApprovalResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOfflineQrCodeApprovalResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOneTouchAndOfflineQrCodeApprovalResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOneTouchAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOnlineQrCodeApprovalResponse;

import java.util.Optional;

public final class FuturaeApprovalResponseMapper {

  /**
   * The answer holds two session ids: the main one and the fallback one that goes with the offline
   * QR code URL. A null multi-numbered challenge becomes Optional.empty(), so responses without a
   * challenge still map. A non-null challenge is wrapped in Airlock2FAMultiNumberedChallenge.
   */
  public static OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer mapDeferredApprovalResponse(
      final FuturaeOneTouchAndOfflineQrCodeApprovalResponse response) {
    return new OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer(
        airlock2FASessionId(response.getSessionId()),
        airlock2FASessionId(response.getFallbackSessionId()),
        new Airlock2FAQrCodeUrl(response.getFallbackQrCodeUrl()),
        Optional.ofNullable(response.getMultiNumberedChallenge())
            .map(Airlock2FAMultiNumberedChallenge::new));
  }

  /**
   * Keeps only the session id and the optional challenge, which is empty when the DTO field is
   * null.
   */
  public static OneTouchDeferredMessageApprovalAnswer mapDeferredApprovalResponse(
      final FuturaeOneTouchAuthenticationResponse response) {
    return new OneTouchDeferredMessageApprovalAnswer(
        airlock2FASessionId(response.getSessionId()),
        Optional.ofNullable(response.getMultiNumberedChallenge())
            .map(Airlock2FAMultiNumberedChallenge::new));
  }

  public static OfflineQrCodeDeferredMessageApprovalAnswer mapDeferredApprovalResponse(
      final FuturaeOfflineQrCodeApprovalResponse response) {
    return new OfflineQrCodeDeferredMessageApprovalAnswer(
        airlock2FASessionId(response.getSessionId()),
        new Airlock2FAQrCodeUrl(response.getQrCodeUrl()));
  }

  /**
   * The QR code arrives as a data URI and becomes an image through ofDataUri. The mobile auth URI
   * and the universal link are each wrapped in their own value type.
   */
  public static OnlineQrCodeDeferredMessageApprovalAnswer mapDeferredApprovalResponse(
      final FuturaeOnlineQrCodeApprovalResponse response) {
    return new OnlineQrCodeDeferredMessageApprovalAnswer(
        airlock2FASessionId(response.getSessionId()),
        ofDataUri(response.getQrCodeDataUri()),
        new Airlock2FAMobileAuthUri(response.getMobileAuthUri()),
        new Airlock2FAMobileAuthUniversalLink(response.getMobileAuthUniversalLink()));
  }

  /**
   * Keeps only the session id and the mobile auth URI.
   */
  public static MobileOnlyDeferredMessageApprovalAnswer mapDeferredApprovalResponse(
      final FuturaeMobileOnlyApprovalResponse response) {
    return new MobileOnlyDeferredMessageApprovalAnswer(
        airlock2FASessionId(response.getSessionId()),
        new Airlock2FAMobileAuthUri(response.getMobileAuthUri()));
  }

  /**
   * The private constructor stops instantiation, since the class offers only static methods.
   */
  private FuturaeApprovalResponseMapper() {}
}
