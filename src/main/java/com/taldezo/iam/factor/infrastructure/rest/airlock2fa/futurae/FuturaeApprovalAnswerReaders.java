/*
 * Builds, for each approval kind, a FuturaeOnlineAuthenticationResponseReader from the REST
 * request and two parsing functions over a RestResponse. The kinds are offline QR code, online QR
 * code, mobile-only, one-touch, and one-touch with an offline QR code fallback. One function reads
 * the body as an immediate authentication result and the other as the kind-specific deferred
 * result. Each result is then wrapped in the same kind-specific message approval answer type. Both
 * functions parse through FuturaeResponseReader.readResponse and turn an empty result into a
 * FailureException. Immediate results go through this instance's authentication response mapper,
 * and deferred ones through the static FuturaeApprovalResponseMapper overloads.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.common.infrastructure.restclient.RestResponse;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.MobileOnlyDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.MobileOnlyMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OfflineQrCodeDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OfflineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchAndOfflineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OnlineQrCodeDeferredMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OnlineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeImmediateAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeMobileOnlyApprovalResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOfflineQrCodeApprovalResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOneTouchAndOfflineQrCodeApprovalResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOneTouchAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOnlineQrCodeApprovalResponse;

import jakarta.inject.Inject;

import java.util.function.Function;

public final class FuturaeApprovalAnswerReaders {

  private final FuturaeAuthenticationResponseMapper authenticationResponseMapper;

  /**
   * The mapper is created here rather than injected, so the no-argument constructor is the one the
   * injector calls and each instance gets its own mapper.
   */
  @Inject
  public FuturaeApprovalAnswerReaders() {
    this.authenticationResponseMapper = new FuturaeAuthenticationResponseMapper();
  }

  /**
   * The first function yields an ImmediateAuthenticationAnswer and the second an
   * OfflineQrCodeDeferredMessageApprovalAnswer. andThen wraps either one in
   * OfflineQrCodeMessageApprovalAnswer, and the constructor used is picked by each function's
   * result type. Nothing is parsed here; both functions run only when the reader applies them to a
   * response.
   */
  public FuturaeOnlineAuthenticationResponseReader<OfflineQrCodeMessageApprovalAnswer>
      forOfflineQrCode(final RestRequest request) {
    return new FuturaeOnlineAuthenticationResponseReader<>(
        request,
        forImmediateAnswer(request).andThen(OfflineQrCodeMessageApprovalAnswer::new),
        forDeferredOfflineQrCodeAnswer(request).andThen(OfflineQrCodeMessageApprovalAnswer::new));
  }

  /**
   * Same pattern as forOfflineQrCode, but the deferred side is read as an online QR code response,
   * so its answer carries a QR image data URI and mobile auth links instead of a QR code URL.
   */
  public FuturaeOnlineAuthenticationResponseReader<OnlineQrCodeMessageApprovalAnswer>
      forOnlineQrCode(final RestRequest request) {
    return new FuturaeOnlineAuthenticationResponseReader<>(
        request,
        forImmediateAnswer(request).andThen(OnlineQrCodeMessageApprovalAnswer::new),
        forDeferredOnlineQrCodeAnswer(request).andThen(OnlineQrCodeMessageApprovalAnswer::new));
  }

  /**
   * Same pattern, with the deferred side read as a mobile-only response that yields only a session
   * id and a mobile auth URI.
   */
  public FuturaeOnlineAuthenticationResponseReader<MobileOnlyMessageApprovalAnswer> forMobileOnly(
      final RestRequest request) {
    return new FuturaeOnlineAuthenticationResponseReader<>(
        request,
        forImmediateAnswer(request).andThen(MobileOnlyMessageApprovalAnswer::new),
        forDeferredMobileOnlyAnswer(request).andThen(MobileOnlyMessageApprovalAnswer::new));
  }

  /**
   * The request is captured and passed to readResponse together with each response. An empty read
   * result throws FailureException with no message instead of handing null to the mapper. The
   * mapper overload is chosen at compile time from the DTO class named here.
   */
  private Function<RestResponse, OfflineQrCodeDeferredMessageApprovalAnswer>
      forDeferredOfflineQrCodeAnswer(final RestRequest request) {
    return response ->
        FuturaeApprovalResponseMapper.mapDeferredApprovalResponse(
            FuturaeResponseReader.readResponse(
                    response, FuturaeOfflineQrCodeApprovalResponse.class, request)
                .orElseThrow(FailureException::new));
  }

  private Function<RestResponse, OnlineQrCodeDeferredMessageApprovalAnswer>
      forDeferredOnlineQrCodeAnswer(final RestRequest request) {
    return response ->
        FuturaeApprovalResponseMapper.mapDeferredApprovalResponse(
            FuturaeResponseReader.readResponse(
                    response, FuturaeOnlineQrCodeApprovalResponse.class, request)
                .orElseThrow(FailureException::new));
  }

  private Function<RestResponse, MobileOnlyDeferredMessageApprovalAnswer>
      forDeferredMobileOnlyAnswer(final RestRequest request) {
    return response ->
        FuturaeApprovalResponseMapper.mapDeferredApprovalResponse(
            FuturaeResponseReader.readResponse(
                    response, FuturaeMobileOnlyApprovalResponse.class, request)
                .orElseThrow(FailureException::new));
  }

  /**
   * Same pattern for one-touch, whose deferred answer may also carry a multi-numbered challenge.
   */
  public FuturaeOnlineAuthenticationResponseReader<OneTouchMessageApprovalAnswer> forOneTouch(
      final RestRequest request) {
    return new FuturaeOnlineAuthenticationResponseReader<>(
        request,
        forImmediateAnswer(request).andThen(OneTouchMessageApprovalAnswer::new),
        forDeferredOneTouchAnswer(request).andThen(OneTouchMessageApprovalAnswer::new));
  }

  private Function<RestResponse, OneTouchDeferredMessageApprovalAnswer> forDeferredOneTouchAnswer(
      final RestRequest request) {
    return response ->
        FuturaeApprovalResponseMapper.mapDeferredApprovalResponse(
            FuturaeResponseReader.readResponse(
                    response, FuturaeOneTouchAuthenticationResponse.class, request)
                .orElseThrow(FailureException::new));
  }

  public FuturaeOnlineAuthenticationResponseReader<OneTouchAndOfflineQrCodeMessageApprovalAnswer>
      forOneTouchAndOfflineQrCode(final RestRequest request) {
    return new FuturaeOnlineAuthenticationResponseReader<>(
        request,
        forImmediateAnswer(request).andThen(OneTouchAndOfflineQrCodeMessageApprovalAnswer::new),
        forDeferredOneTouchAndOfflineQrcodeAnswer(request)
            .andThen(OneTouchAndOfflineQrCodeMessageApprovalAnswer::new));
  }

  /**
   * The response is read as the combined DTO, so the deferred answer holds the main session id
   * plus a fallback session id and a fallback QR code URL for the offline path.
   */
  private Function<RestResponse, OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer>
      forDeferredOneTouchAndOfflineQrcodeAnswer(final RestRequest request) {
    return response ->
        FuturaeApprovalResponseMapper.mapDeferredApprovalResponse(
            FuturaeResponseReader.readResponse(
                    response, FuturaeOneTouchAndOfflineQrCodeApprovalResponse.class, request)
                .orElseThrow(FailureException::new));
  }

  /**
   * Shared by all five public factories, each of which wraps the same
   * ImmediateAuthenticationAnswer in its own answer type, so a change here affects every approval
   * kind. Unlike the deferred functions, this one uses the instance mapper rather than a static
   * one.
   */
  private Function<RestResponse, ImmediateAuthenticationAnswer> forImmediateAnswer(
      final RestRequest request) {
    return response ->
        authenticationResponseMapper.toImmediateAnswer(
            FuturaeResponseReader.readResponse(
                    response, FuturaeImmediateAuthenticationResponse.class, request)
                .orElseThrow(FailureException::new));
  }
}
