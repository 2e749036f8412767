/*
 * Builds reader functions that turn raw Futurae REST responses into domain authentication answers.
 * Each public method takes the RestRequest that produced the response and returns a Function, and
 * nothing is read until that function is applied to a RestResponse. Each reader parses the body
 * with FuturaeResponseReader.readResponse into a response class chosen by the method, then
 * converts it through the shared injected FuturaeAuthenticationResponseMapper. The status, offline
 * QR validation and abort readers hand back a Futurae error inside a Result, while the others turn
 * an error into an Airlock2FAAuthenticationException. The one-touch, online QR, mobile-only and
 * offline QR readers combine a private immediate reader and a private deferred reader in
 * FuturaeOnlineAuthenticationResponseReader.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.common.infrastructure.restclient.RestResponse;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.DeferredAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.SessionBasedAuthenticationAnswer;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthenticationPasscodeResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeCheckAuthenticationStatusResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeImmediateAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeImmediateResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeMobileAuthAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOfflineQrCodeAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOneTouchAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOnlineQrCodeAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeUsernamelessQrCodeAuthenticationResponse;

import jakarta.inject.Inject;

import java.util.function.Function;

public class FuturaeAuthenticationAnswerReaders {

  /**
   * Shared by every reader, and it only ever receives transfer objects that readResponse has
   * already parsed.
   */
  private final FuturaeAuthenticationResponseMapper authResponseMapper;

  @Inject
  public FuturaeAuthenticationAnswerReaders(FuturaeAuthenticationResponseMapper authResponseMapper) {
    this.authResponseMapper = authResponseMapper;
  }

  public Function<RestResponse, Result<Airlock2FAAuthenticationService.AuthenticationStatusAnswer, FuturaeErrorResponseException>> forAuthStatusOrError(
      RestRequest request) {
    // The request is passed to readResponse along with the target type. An error stays in the
    // Result unchanged and only a success is mapped, so the caller decides how to handle a Futurae
    // error.
    return response -> FuturaeResponseReader.readResponse(response, FuturaeCheckAuthenticationStatusResponse.class,
                request)
            .mapResult(authResponseMapper::mapFrom);
  }

  public Function<RestResponse, ImmediateAuthenticationAnswer> forPasscode(RestRequest request) {
    // Unlike the status reader, this one turns an error result into an
    // Airlock2FAAuthenticationException, so mapFrom only ever gets a parsed passcode response.
    return response -> authResponseMapper.mapFrom(
        FuturaeResponseReader.readResponse(response, FuturaeAuthenticationPasscodeResponse.class, request)
            .orElseThrow(Airlock2FAAuthenticationException::new));
  }

  public Function<RestResponse, DeferredAuthenticationAnswer.UsernamelessQrCodeDeferredAuthenticationAnswer> forUsernamelessQrCode(
      RestRequest request) {
    // Uses the same throw-on-error pattern as forPasscode, but parses the username-less QR body
    // type.
    return response -> authResponseMapper.mapFrom(
        FuturaeResponseReader.readResponse(response, FuturaeUsernamelessQrCodeAuthenticationResponse.class, request)
            .orElseThrow(Airlock2FAAuthenticationException::new));
  }

  public Function<RestResponse, SessionBasedAuthenticationAnswer.OneTouchAuthenticationAnswer> forOneTouch(
      RestRequest request) {
    // Both readers are built up front with the same request, and andThen makes each of them end in
    // a OneTouchAuthenticationAnswer. The combined reader therefore yields one type whichever
    // branch it uses, and the choice between the branches is made inside
    // FuturaeOnlineAuthenticationResponseReader.
    return new FuturaeOnlineAuthenticationResponseReader<>(
        request, forImmediateAnswer(request).andThen(SessionBasedAuthenticationAnswer.OneTouchAuthenticationAnswer::new),
        forDeferredOneTouchAnswer(request).andThen(SessionBasedAuthenticationAnswer.OneTouchAuthenticationAnswer::new));
  }

  private Function<RestResponse, DeferredAuthenticationAnswer.OneTouchDeferredAuthenticationAnswer> forDeferredOneTouchAnswer(
      RestRequest request) {
    // Parses the one-touch-specific body and is used only as the deferred branch of forOneTouch.
    return response -> authResponseMapper.toOneTouchAnswer(
        FuturaeResponseReader.readResponse(response, FuturaeOneTouchAuthenticationResponse.class, request)
            .orElseThrow(Airlock2FAAuthenticationException::new));
  }

  public Function<RestResponse, SessionBasedAuthenticationAnswer.OnlineQrCodeAuthenticationAnswer> forOnlineQrCode(
      RestRequest request) {
    // Follows the same pattern as forOneTouch; only the deferred body type and the wrapping answer
    // type differ.
    return new FuturaeOnlineAuthenticationResponseReader<>(request,
        forImmediateAnswer(request).andThen(SessionBasedAuthenticationAnswer.OnlineQrCodeAuthenticationAnswer::new),
        forDeferredOnlineQrCodeAnswer(request).andThen(SessionBasedAuthenticationAnswer.OnlineQrCodeAuthenticationAnswer::new));
  }

  private Function<RestResponse, DeferredAuthenticationAnswer.OnlineQrCodeDeferredAuthenticationAnswer> forDeferredOnlineQrCodeAnswer(
      RestRequest request) {
    return response -> authResponseMapper.toOnlineQrCodeAnswer(
        FuturaeResponseReader.readResponse(response, FuturaeOnlineQrCodeAuthenticationResponse.class, request)
            .orElseThrow(Airlock2FAAuthenticationException::new));
  }

  public Function<RestResponse, SessionBasedAuthenticationAnswer.MobileOnlyAuthenticationAnswer> forMobileOnly(
      RestRequest request) {
    return new FuturaeOnlineAuthenticationResponseReader<>(request,
        forImmediateAnswer(request).andThen(SessionBasedAuthenticationAnswer.MobileOnlyAuthenticationAnswer::new),
        forDeferredMobileOnlyAnswer(request).andThen(SessionBasedAuthenticationAnswer.MobileOnlyAuthenticationAnswer::new));
  }

  private Function<RestResponse, DeferredAuthenticationAnswer.MobileOnlyDeferredAuthenticationAnswer> forDeferredMobileOnlyAnswer(
      RestRequest request) {
    // The mobile-only deferred answer is read from FuturaeMobileAuthAuthenticationResponse and
    // mapped by toMobileOnlyAnswer.
    return response -> authResponseMapper.toMobileOnlyAnswer(
        FuturaeResponseReader.readResponse(response, FuturaeMobileAuthAuthenticationResponse.class, request)
            .orElseThrow(Airlock2FAAuthenticationException::new));
  }

  public Function<RestResponse, SessionBasedAuthenticationAnswer.OfflineQrCodeAuthenticationAnswer> forOfflineQrCode(
      RestRequest request) {
    return new FuturaeOnlineAuthenticationResponseReader<>(request,
        forImmediateAnswer(request).andThen(SessionBasedAuthenticationAnswer.OfflineQrCodeAuthenticationAnswer::new),
        forDeferredOfflineQrCodeAnswer(request).andThen(SessionBasedAuthenticationAnswer.OfflineQrCodeAuthenticationAnswer::new));
  }

  private Function<RestResponse, DeferredAuthenticationAnswer.OfflineQrCodeDeferredAuthenticationAnswer> forDeferredOfflineQrCodeAnswer(
      RestRequest request) {
    // The offline QR deferred branch goes through toQrCodeAnswer using the offline QR body type.
    return response -> authResponseMapper.toQrCodeAnswer(
        FuturaeResponseReader.readResponse(response, FuturaeOfflineQrCodeAuthenticationResponse.class, request)
            .orElseThrow(Airlock2FAAuthenticationException::new));
  }

  public Function<RestResponse, Result<Airlock2FAAuthenticationService.ValidateOfflineQrCodeAnswer, FuturaeErrorResponseException>> forValidateOfflineQrCode(
      RestRequest request) {
    // Reads the generic FuturaeImmediateResponse rather than a body type specific to validation,
    // and keeps any Futurae error in the Result.
    return response -> FuturaeResponseReader.readResponse(response, FuturaeImmediateResponse.class, request)
        .mapResult(authResponseMapper::toValidateOfflineQrCodeAnswer);
  }

  public Function<RestResponse, Result<ImmediateAuthenticationAnswer, FuturaeErrorResponseException>> forAbort(
      RestRequest request) {
    // Shares its body type with forValidateOfflineQrCode but maps to an
    // ImmediateAuthenticationAnswer through toImmediateAnswer, the same mapper method the private
    // immediate reader uses.
    return response -> FuturaeResponseReader.readResponse(response, FuturaeImmediateResponse.class, request)
        .mapResult(authResponseMapper::toImmediateAnswer);
  }

  private Function<RestResponse, ImmediateAuthenticationAnswer> forImmediateAnswer(RestRequest request) {
    // This is the common immediate branch of all four combined readers. Unlike forAbort, it parses
    // FuturaeImmediateAuthenticationResponse and throws on an error.
    return response -> authResponseMapper.toImmediateAnswer(
        FuturaeResponseReader.readResponse(response, FuturaeImmediateAuthenticationResponse.class, request)
            .orElseThrow(Airlock2FAAuthenticationException::new));
  }

}
