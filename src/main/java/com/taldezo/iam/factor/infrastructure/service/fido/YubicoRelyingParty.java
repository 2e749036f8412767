/*
 * Checks WebAuthn registration and sign-in responses against the challenges issued for them, using
 * a Yubico RelyingParty built once in the constructor. Both flows first compare the challenge's
 * relying party ID with the configured identity. They then convert the domain objects into Yubico
 * inputs and call the library's finish step. Registration reports failures as a Result with an
 * error code. Authentication returns an empty Optional on any failure and writes the reason to the
 * helpdesk and signing logs.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.ExceptionUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoAttestationVerifier;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorVerifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorVerifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoOrigin;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKey;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialCreationOptions;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingPartyName;
import com.taldezo.iam.factor.domain.model.fido.FidoSignatureCounter;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationObject;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoNewAttestationObjectFactory;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUser;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserHandle;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Preconditions;
import com.yubico.webauthn.AssertionResult;
import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.RegistrationResult;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.exception.Base64UrlException;
import com.yubico.webauthn.exception.AssertionFailedException;
import com.yubico.webauthn.exception.RegistrationFailedException;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Implementation of a FIDO relying party based on the Yubico Java FIDO2/WebAuthN library.
 */
public final class YubicoRelyingParty implements FidoRelyingParty {

  /**
   * Used only in the registration exception path; authentication failures go through logFailure
   * instead.
   */
  private static final ELogger LOG = ELoggerFactory.getLogger(YubicoRelyingParty.class);

  /**
   * Holds the identity whose ID ensureRelyingPartyIdIsCorrect compares against, so every challenge
   * check depends on how this was built.
   */
  @NonNull
  private final RelyingParty yubicoRelyingParty;

  /**
   * Kept separately so mapToSuccessResponse can tie the authenticated principal to this relying
   * party.
   */
  @NonNull
  private final FidoRelyingPartyId relyingPartyId;

  @NonNull
  private final FidoNewAttestationObjectFactory attestationObjectFactory;

  @NonNull
  private final SigningLogger signingLogger;

  @NonNull
  private final HelpdeskLogger helpdeskLogger;

  /**
   * All collaborators are injected once; the Yubico instance is immutable after construction, so
   * origin and counter policy cannot change per call.
   */
  @Inject
  YubicoRelyingParty(
      @NonNull FidoRelyingPartyId relyingPartyId,
      @NonNull CredentialRepository yubicoCredentialRepository,
      @NonNull FidoRelyingPartyName relyingPartyName,
      @NonNull Set<FidoOrigin> fidoOrigins,
      @NonNull FidoNewAttestationObjectFactory attestationObjectFactory,
      @NonNull SigningLogger signingLogger,
      @NonNull HelpdeskLogger helpdeskLogger) {

    this.attestationObjectFactory = attestationObjectFactory;
    this.relyingPartyId = relyingPartyId;

    this.signingLogger = signingLogger;
    this.helpdeskLogger = helpdeskLogger;

    // Besides the exact configured origins, the library accepts their subdomains and any port.
    // FidoOrigin values are reduced to strings in a set, so two FidoOrigin objects with the same
    // origin string count once.
    this.yubicoRelyingParty =
        RelyingParty
            .builder()
            .identity(
                RelyingPartyIdentity
                    .builder()
                    .id(relyingPartyId.getId())
                    .name(relyingPartyName.getName())
                    .build())
            .credentialRepository(yubicoCredentialRepository)
            .allowOriginSubdomain(true)
            .allowOriginPort(true)
            .validateSignatureCounter(true)
            .origins(fidoOrigins
                .stream()
                .map(FidoOrigin::getOrigin)
                .collect(Collectors.toSet()))
            .build();
  }

  @Override
  public Result<FidoAuthenticatorVerifiedAttestationResponse, FidoRegistrationVerificationError> verifyRegistration(
      FidoPublicKeyCredentialCreationOptions challenge,
      FidoAuthenticatorUnverifiedAttestationResponse response,
      FidoAttestationVerifier attestationVerifier) {
    try {
      // A wrong relying party ID is rejected before any parsing or library work is done.
      final Optional<FidoRegistrationVerificationError> error = ensureRelyingPartyIdIsCorrect(challenge.getRelyingPartyId());
      if (error.isPresent()) {
        final FidoRegistrationVerificationError fidoRegistrationVerificationError = error.get();
        return Result.failure(fidoRegistrationVerificationError);
      }

      final RegistrationYubicoConverter registrationYubicoConverter =
          RegistrationYubicoConverter.registrationYubicoConverter(challenge, response);

      // The raw attestation bytes are parsed by the domain factory before the library runs. A
      // parse failure becomes REGISTRATION_FAILED carrying the factory's message.
      final Result<FidoAttestationObject, FidoNewAttestationObjectFactory.FidoAttestationObjectCreationError> attestationObject =
          attestationObjectFactory.newAttestationObject(registrationYubicoConverter.getAttestationObject().getBytes());

      if (attestationObject.isFailure()) {
        return Result.failure(
            new FidoRegistrationVerificationError(
                FidoRegistrationVerificationErrorCode.REGISTRATION_FAILED,
                attestationObject.getFailure().getMessage()));
      }

      // Throws RegistrationFailedException when the library rejects the response; the catch below
      // turns that into REGISTRATION_FAILED.
      final RegistrationResult result =
          yubicoRelyingParty.finishRegistration(registrationYubicoConverter.registrationOptions());

      // Combines library output (credential ID and COSE public key) with the parsed attestation
      // object and the transports reported in the unverified response.
      final FidoAuthenticatorVerifiedAttestationResponse verifiedAttestationResponse =
          FidoAuthenticatorVerifiedAttestationResponse
              .builder()
              .publicKeyCredentialId(
                  FidoPublicKeyCredentialId.publicKeyCredentialId(result.getKeyId().getId().getBytes()))
              .publicKey(FidoPublicKey.publicKey(result.getPublicKeyCose().getBytes()))
              .attestationObject(attestationObject.get())
              .transports(response.transports())
              .build();

      // The caller-supplied verifier runs last, on the parsed attestation, and only after the
      // library has accepted the registration. Its rejection gets its own error code,
      // ATTESTATION_VERIFICATION_FAILED.
      if (!attestationVerifier.verify(verifiedAttestationResponse.attestationObject())) {
        return Result.failure(
            new FidoRegistrationVerificationError(
                FidoRegistrationVerificationErrorCode.ATTESTATION_VERIFICATION_FAILED,
                "FIDO attestation object could not be successfully verified."));
      }

      return Result.result(verifiedAttestationResponse);
    } catch (RegistrationFailedException | IOException | Base64UrlException | IllegalArgumentException e) {
      // Conversion errors (IOException, Base64UrlException, IllegalArgumentException) and library
      // rejections all end here as REGISTRATION_FAILED with the extracted cause.
      LOG.info("FIDO registration failed: " + ExceptionUtils.extractCause(e));

      return Result
          .failure(
              new FidoRegistrationVerificationError(
                  FidoRegistrationVerificationErrorCode.REGISTRATION_FAILED,
                  ExceptionUtils.extractCause(e)));
    }
  }

  /**
   * Unlike registration, every failure collapses to an empty Optional, so callers learn only
   * success or failure; the reason goes to the logs.
   */
  @Override
  public Optional<FidoAuthenticatorVerifiedAssertionResponse> verifyAuthentication(
      FidoPublicKeyCredentialRequestOptions challenge,
      FidoUser fidoUser,
      FidoAuthenticatorUnverifiedAssertionResponse response) {
    try {
      // Reuses the registration error type only to get its message; its error code is ignored
      // here.
      final Optional<FidoRegistrationVerificationError> error = ensureRelyingPartyIdIsCorrect(challenge.getRelyingPartyId());
      if (error.isPresent()) {
        logFailure(fidoUser, error.get().getMessage());
        return Optional.empty();
      }

      final AuthenticationYubicoConverter yubicoConverter =
          AuthenticationYubicoConverter.authenticationYubicoConverter(challenge, fidoUser, response);

      // Throws AssertionFailedException on rejection, which is caught below and logged.
      final AssertionResult result = yubicoRelyingParty.finishAssertion(yubicoConverter.assertionOptions());

      // A result the library marks with an invalid signature counter is refused and logged before
      // the success flag is looked at.
      if (!result.isSignatureCounterValid()) {
        logFailure(fidoUser, "Signature counter is invalid.");
        return Optional.empty();
      }

      // A result that is not a success falls through to the empty return at the end without a log
      // entry.
      if (result.isSuccess()) {
        return Optional.of(mapToSuccessResponse(result));
      }
    } catch (AssertionFailedException | IOException | Base64UrlException | IllegalArgumentException e) {
      logFailure(fidoUser, LogUtil.logSafeString(ExceptionUtils.extractCause(e)));
    }

    // Reached after a caught exception, or when the result was not a success.
    return Optional.empty();
  }

  private FidoAuthenticatorVerifiedAssertionResponse mapToSuccessResponse(AssertionResult result) {
    // Guards against mapping a failed result; the only caller checks isSuccess first, so this
    // throws IllegalArgumentException only if that order changes.
    Preconditions.checkArgument(result.isSuccess(), "Attempt to map failed result to success response");

    // The principal combines the configured relying party ID, the library's username turned into a
    // UserId, and the credential's user handle bytes.
    return FidoAuthenticatorVerifiedAssertionResponse
        .builder()
        .publicKeyCredentialId(
            FidoPublicKeyCredentialId
                .publicKeyCredentialId(
                    result.getCredential().getCredentialId().getBytes()))
        .signatureCounter(FidoSignatureCounter.signatureCounter(result.getSignatureCount()))
        .authenticatedUser(
            FidoUserPrincipal.fidoUser(
                relyingPartyId,
                UserId.userId(result.getUsername()),
                FidoUserHandle.userHandle(result.getCredential().getUserHandle().getBytes())
            )
        )
        .build();
  }

  private Optional<FidoRegistrationVerificationError> ensureRelyingPartyIdIsCorrect(FidoRelyingPartyId relyingPartyIdFromChallenge) {
    String expectedRelyingPartyId = yubicoRelyingParty.getIdentity().getId();
    // The check is an exact string match with no normalisation. For example, an ID differing only
    // in letter case fails.
    if (relyingPartyIdFromChallenge.getId().equals(expectedRelyingPartyId)) {
      return Optional.empty();
    }
    // The message formats the challenge's FidoRelyingPartyId object itself, so its text depends on
    // that type's toString.
    return Optional.of(
        new FidoRegistrationVerificationError(
            FidoRegistrationVerificationErrorCode.REGISTRATION_FAILED,
            String.format("Expected relying party ID to be '%s' but was '%s'",
                expectedRelyingPartyId,
                relyingPartyIdFromChallenge
            )
        )
    );
  }

  /**
   * Every authentication failure path that logs goes through here, so the helpdesk and signing
   * logs receive the same message for the affected user.
   */
  private void logFailure(FidoUser fidoUser, String message) {
    helpdeskLogger.log(fidoUser.affectedUser(), message);
    // The message is joined into the format string, and the '%s' placeholder is filled with the
    // affected user.
    signingLogger.log("FIDO authentication failed for user '%s': " + message, fidoUser.affectedUser());
  }

}
