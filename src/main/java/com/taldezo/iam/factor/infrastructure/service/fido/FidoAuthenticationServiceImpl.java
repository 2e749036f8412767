/*
 * Supports FIDO authentication for users of one relying party. It checks whether a user has usable
 * credentials, builds credential request options (challenges), and verifies assertion responses
 * against them. Every challenge shares the relying party ID, the current authentication settings
 * and a creation time. A challenge for a known user lists that user's usable credentials,
 * optionally with a preferred one first. Passwordless challenges leave that list unset.
 * Verification checks that the credential belongs to the user, checks that the challenge has not
 * expired, and delegates the signature check to the relying party. It then stores updated usage
 * statistics. Repositories, settings and relying party come from providers resolved on each use.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoApprovalData;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthTokenId;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorVerifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoChallenge;
import com.taldezo.iam.factor.domain.model.fido.FidoChallengeGenerator;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialAuthenticationSettings;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialIdAndTransports;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUser;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.factor.domain.service.fido.FidoAuthenticationService;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;

public final class FidoAuthenticationServiceImpl implements FidoAuthenticationService {

    private static final ELogger LOG = ELoggerFactory.getLogger(FidoAuthenticationServiceImpl.class);

    /**
     * Resolved through get() at each use, so no instance is held between calls.
     */
    private final Provider<FidoUserRepository> userRepository;

    private final Provider<FidoCredentialRepository> credentialRepository;

    private final Provider<FidoCredentialAuthenticationSettings> authenticationSettings;

    private final FidoRelyingPartyId relyingPartyId;

    private final Provider<FidoRelyingParty> relyingParty;

    private final FidoChallengeGenerator challengeGenerator;

    private final TimeProvider timeProvider;

    private final SigningLogger signingLogger;

    private final HelpdeskLogger helpdeskLogger;

    @Inject
    public FidoAuthenticationServiceImpl(
            final @NonNull Provider<FidoUserRepository> userRepository,
            final @NonNull Provider<FidoCredentialRepository> credentialRepository,
            final @NonNull Provider<FidoCredentialAuthenticationSettings> authenticationStepConfig,
            final @NonNull FidoRelyingPartyId relyingPartyId,
            final @NonNull Provider<FidoRelyingParty> relyingParty,
            final @NonNull FidoChallengeGenerator challengeGenerator,
            final @NonNull TimeProvider timeProvider,
            final @NonNull SigningLogger signingLogger,
            final @NonNull HelpdeskLogger helpdeskLogger) {
        this.userRepository = userRepository;
        this.credentialRepository = credentialRepository;
        this.relyingPartyId = relyingPartyId;
        this.relyingParty = relyingParty;
        this.challengeGenerator = challengeGenerator;
        // The settings provider arrives as authenticationStepConfig and is kept as
        // authenticationSettings.
        this.authenticationSettings = authenticationStepConfig;
        this.timeProvider = timeProvider;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
    }

    @Override
    public boolean hasEligibleFidoCredentials(final UserId userId) {
        // Yields false both when no FIDO user exists for this relying party and user ID and when
        // that user has no usable credentials.
        return userRepository.get().findBy(this.relyingPartyId, userId)
                             .map(fidoUser -> credentialRepository.get().credentialIdsAndTransportsUsableBy(fidoUser))
                             .map(credentials -> !credentials.isEmpty())
                             .orElse(false);
    }

    @Override
    public FidoPublicKeyCredentialRequestOptions generateChallenge(final FidoUserPrincipal fidoUser) {
        // Throws FailureException when the user has no usable credential, so no challenge is built
        // in that case.
        List<FidoCredentialIdAndTransports> allowedCredentialIdAndTransports =
                getFidoCredentialIdAndTransports(fidoUser, Optional.empty());

        return this.challengeBuilder()
                   .challenge(this.challengeGenerator.generateRandom())
                   .allowedCredentialIdsAndTransports(allowedCredentialIdAndTransports)
                   .build();
    }

    @Override
    public FidoPublicKeyCredentialRequestOptions generateChallengeForPasswordless() {
        // No user is known in the passwordless flow, so the allowed credentials are set to null
        // rather than looked up or checked for emptiness.
        return this.challengeBuilder()
                   .challenge(this.challengeGenerator.generateRandom())
                   .allowedCredentialIdsAndTransports(null)
                   .build();
    }

    @Override
    public FidoPublicKeyCredentialRequestOptions generateChallengeWithApprovalData(
            final FidoUserPrincipal fidoUser,
            final FidoApprovalData fidoApprovalData,
            final Optional<FidoAuthTokenId> fidoAuthTokenId) {
        // The optional auth token can move one credential to the front of the list, but it never
        // adds or removes one.
        List<FidoCredentialIdAndTransports> allowedCredentialIdAndTransports =
                getFidoCredentialIdAndTransports(fidoUser, fidoAuthTokenId);

        // The challenge is produced from the approval data rather than at random, unlike the other
        // two challenge methods.
        FidoChallenge challenge = challengeGenerator.generateFromData(fidoApprovalData);
        return this.challengeBuilder()
                   .challenge(challenge)
                   .allowedCredentialIdsAndTransports(allowedCredentialIdAndTransports)
                   .build();
    }

    @Nonnull
    private List<FidoCredentialIdAndTransports> getFidoCredentialIdAndTransports(
            FidoUserPrincipal fidoUser, Optional<FidoAuthTokenId> fidoAuthTokenId) {
        List<FidoCredentialIdAndTransports> allowedCredentialIdAndTransports = retrieveCredentials(fidoUser, fidoAuthTokenId);

        // Shared by both user-bound challenge methods, so either one fails the same way for a user
        // without credentials.
        if (allowedCredentialIdAndTransports.isEmpty()) {
            throw new FailureException("Failed to create FIDO challenge. User does not have any FIDO credentials.");
        }
        return allowedCredentialIdAndTransports;
    }

    /**
     * Partial builder with the fields common to all challenges; callers must still set the
     * challenge and the allowed credentials before build().
     */
    private FidoPublicKeyCredentialRequestOptions.FidoPublicKeyCredentialRequestOptionsBuilder challengeBuilder() {
        return FidoPublicKeyCredentialRequestOptions.builder()
                                                    .relyingPartyId(this.relyingPartyId)
                                                    .authenticationSettings(this.authenticationSettings.get())
                                                    .createdAt(this.timeProvider.getCurrentInstant());
    }

    private List<FidoCredentialIdAndTransports> retrieveCredentials(
            final FidoUserPrincipal fidoUser,
            final Optional<FidoAuthTokenId> fidoAuthTokenId) {
        // Copied into an ArrayList so the reordering below works on a mutable list of its own.
        List<FidoCredentialIdAndTransports> fidoCredentialIdAndTransports =
                new ArrayList<>(credentialRepository.get().credentialIdsAndTransportsUsableBy(fidoUser));

        if (fidoAuthTokenId.isPresent()) {
            // The token's credential ID is looked up among this user's registered credentials; a
            // credential of another user yields empty.
            Optional<FidoRegisteredCredential> preferedCredential = credentialRepository.get().findBy(fidoUser, fidoAuthTokenId.get().fidoCredentialId());

            // Empty when the credential was not found; otherwise this is the first usable entry
            // whose public key credential ID equals the found credential's.
            Optional<FidoCredentialIdAndTransports> preferredCredentialAndTransport = preferedCredential
                    .stream()
                    .flatMap(credential -> fidoCredentialIdAndTransports.stream())
                    .filter(item -> item.publicKeyCredentialId().equals(preferedCredential.get().getPublicKeyCredentialId()))
                    .findFirst();

            // move the preferred credential to the front of the list
            preferredCredentialAndTransport
                    .ifPresentOrElse(t -> {
                                // Remove-then-addFirst moves the entry, for example usable [A, B,
                                // C] with the token pointing at C becomes [C, A, B]; a registered
                                // credential that is not in the usable list leaves the order
                                // unchanged.
                                fidoCredentialIdAndTransports.remove(t);
                                fidoCredentialIdAndTransports.addFirst(t);
                            },
                            () -> LOG.debug("The authTokenId contains %s not registered to user %s. Continuing without setting a preferred credential."
                                    .formatted(fidoAuthTokenId.get().formatAsString(), fidoUser.affectedUser())));
        }
        // Without a token, the order is the repository's.
        return fidoCredentialIdAndTransports;
    }

    @Override
    public Result<FidoRegisteredCredential, FidoRelyingParty.FidoAuthenticationVerificationErrorCode> verifyFidoResponse(
            final FidoPublicKeyCredentialRequestOptions challenge,
            final FidoUser fidoUser,
            final FidoAuthenticatorUnverifiedAssertionResponse assertionResponse) {
        // Ownership is checked before expiry, so a credential not usable by this user reports
        // AUTHENTICATION_FAILED even on an expired challenge.
        if (!isUsableCredentialId(fidoUser, assertionResponse.getPublicKeyCredentialId())) {
            // The ID is decoded only for the log message; text that is not valid base64url is
            // logged as a fixed placeholder instead.
            String credentialId = ByteSequence.fromBase64Url(assertionResponse.getPublicKeyCredentialId())
                                              .map(ByteSequence::base64UrlTruncated)
                                              .orElse("<invalid public key credential ID>");
            this.logFailure(fidoUser, String.format(
                    "Public key credential ID '%s' is not valid for user '%s'.",
                    credentialId, fidoUser.affectedUser()
            ));
            return Result.failure(FidoRelyingParty.FidoAuthenticationVerificationErrorCode.AUTHENTICATION_FAILED);
        }
        // Expiry is judged against the current instant from the time provider, not against the
        // time the response was created.
        if (!challenge.isValidAt(this.timeProvider.getCurrentInstant())) {
            this.logFailure(fidoUser, "Challenge for authentication of a FIDO credential is no longer valid");
            return Result.failure(FidoRelyingParty.FidoAuthenticationVerificationErrorCode.AUTHENTICATION_TIMEOUT);
        }

        // Statistics are updated for the user taken from the verified response, not for the
        // fidoUser argument. An empty verification result becomes AUTHENTICATION_FAILED.
        return relyingParty.get().verifyAuthentication(challenge, fidoUser, assertionResponse)
                           .map(verifiedResponse -> updateStatistics(verifiedResponse.getAuthenticatedUser(), verifiedResponse))
                           .<Result<FidoRegisteredCredential, FidoRelyingParty.FidoAuthenticationVerificationErrorCode>>map(Result::result)
                           .orElse(Result.failure(FidoRelyingParty.FidoAuthenticationVerificationErrorCode.AUTHENTICATION_FAILED));
    }

    private FidoRegisteredCredential updateStatistics(
            final FidoUserPrincipal fidoUser,
            final FidoAuthenticatorVerifiedAssertionResponse verifiedResponse) {
        // orElseThrow raises NoSuchElementException if the verified credential is not stored for
        // this user, so the verification fails with an exception rather than a failure result.
        FidoRegisteredCredential credential = credentialRepository.get().findBy(fidoUser, verifiedResponse.getPublicKeyCredentialId()).orElseThrow();
        // The signature counter from the verified response is applied in memory first, and only
        // the following update persists it.
        credential.updateUsageStatistics(verifiedResponse.getSignatureCounter());
        credentialRepository.get().update(credential);

        return credential;
    }

    private boolean isUsableCredentialId(
            final FidoUser fidoUser,
            final String publicKeyCredentialId) {
        // Compares the base64url form of each usable ID with the response's string exactly, so a
        // different encoding of the same bytes does not match.
        return this.credentialRepository.get().credentialIdsAndTransportsUsableBy(fidoUser)
                                        .stream()
                                        .anyMatch(credentialIdAndTransports -> credentialIdAndTransports.publicKeyCredentialId()
                                                                                                        .base64Url().equals(publicKeyCredentialId));
    }

    /**
     * Every failure goes to both the helpdesk log and the signing log, each naming the affected
     * user.
     */
    private void logFailure(final FidoUser fidoUser, final String message) {
        this.helpdeskLogger.log(fidoUser.affectedUser(), "FIDO authentication failed: " + message);
        this.signingLogger.log("FIDO authentication failed for user '%s': " + message, fidoUser
                .affectedUser());
    }

}
