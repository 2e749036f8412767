/*
 * Registers FIDO credentials in two phases that share the creation options object.
 * generateChallenge finds or creates the FIDO user principal for a relying party and IAM user,
 * then builds creation options from the current registration settings, a fresh random challenge,
 * an optional list of credential ids to exclude, and the creation time.
 * verifyAuthenticatorAttestation takes those options back with the authenticator's unverified
 * response, checks they are still valid, lets the relying party verify the attestation, and on
 * success builds a credential that is not yet stored. register stores it, so callers go
 * generateChallenge, then verifyAuthenticatorAttestation, then register. Repositories, settings,
 * relying party and metadata registry are fetched through Provider.get() at each use, so each call
 * sees whatever instance the provider supplies at that moment.
 */
package com.taldezo.iam.flow.shared.infrastructure.service.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoAttestationVerifier;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorInfo;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadataRegistry;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorModel;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorModelId;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorVerifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoChallengeGenerator;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialDisplayName;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRegistrationSettings;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialCreationOptions;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoRegistrationCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.FidoSignatureCounter;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.factor.domain.service.fido.FidoRegistrationService;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;

/**
 * The FidoRegistrationService verifies FIDO registration data and stores the result.
 */
public final class FidoRegistrationServiceImpl implements FidoRegistrationService {

    private static final ELogger LOG = ELoggerFactory.getLogger(FidoRegistrationServiceImpl.class);

    /**
     * Display name used when auto-generation is on but no authenticator model name can be found
     * for the AAGUID, either because the AAGUID is empty or because the registry yields no model.
     */
    public static final String DEFAULT_DISPLAY_NAME = "-";

    private final Provider<FidoUserRepository> userRepository;
    private final Provider<FidoCredentialRepository> credentialRepository;
    private final Provider<FidoCredentialRegistrationSettings> registrationSettings;
    private final Provider<FidoRelyingParty> relyingParty;
    private final FidoChallengeGenerator challengeGenerator;
    private final FidoAttestationVerifier attestationVerifier;
    private final TimeProvider timeProvider;
    private final Provider<FidoAuthenticatorMetadataRegistry> metadataRegistry;

    @Inject
    public FidoRegistrationServiceImpl(@NonNull Provider<FidoUserRepository> userRepository,
                                       @NonNull Provider<FidoCredentialRepository> credentialRepository,
                                       @NonNull Provider<FidoCredentialRegistrationSettings> registrationSettings,
                                       @NonNull Provider<FidoRelyingParty> relyingParty,
                                       @NonNull FidoChallengeGenerator challengeGenerator,
                                       @NonNull FidoAttestationVerifier attestationVerifier,
                                       @NonNull TimeProvider timeProvider,
                                       @NonNull Provider<FidoAuthenticatorMetadataRegistry> metadataRegistry) {
        this.userRepository = userRepository;
        this.credentialRepository = credentialRepository;
        this.registrationSettings = registrationSettings;
        this.relyingParty = relyingParty;
        this.challengeGenerator = challengeGenerator;
        this.attestationVerifier = attestationVerifier;
        this.timeProvider = timeProvider;
        this.metadataRegistry = metadataRegistry;
    }

    /**
     * Has a side effect: the first call for a relying party and user pair stores a new FIDO user
     * even if the registration is never completed. The createdAt stored in the options is what
     * verifyAuthenticatorAttestation later checks through isValidAt.
     */
    @Override
    public FidoPublicKeyCredentialCreationOptions generateChallenge(FidoRelyingPartyId relyingPartyId,
                                                                    UserId iamUserId,
                                                                    FidoCredentialDisplayName credentialDisplayName) {
        // get existing entry or create new one if not exists
        FidoUserPrincipal fidoUser = retrieveOrGenerate(relyingPartyId, iamUserId);

        // The settings instance is captured in the options, and newFidoCredential later reads the
        // credential name and resident-key values from this captured copy, not from the live
        // settings.
        return FidoPublicKeyCredentialCreationOptions.builder()
                .registrationSettings(registrationSettings.get())
                .fidoUser(fidoUser)
                .credentialDisplayName(credentialDisplayName)
                .challenge(challengeGenerator.generateRandom())
                .excludedCredentialIds(credentialIdsForUser(fidoUser))
                .createdAt(timeProvider.getCurrentInstant())
                .build();
    }

    /**
     * Reads the live settings on each call, so newFidoCredential takes the display-name mode from
     * the settings in force at verification time, not at challenge time.
     */
    @Override
    public boolean isAutoGenerateDisplayNameEnabled() {
        return registrationSettings.get().isAutoGenerateDisplayName();
    }

    /**
     * orElseGet defers the creation, so generateFidoUser and its insert run only when findBy
     * returns empty; a second call for the same pair returns the stored principal.
     */
    private FidoUserPrincipal retrieveOrGenerate(FidoRelyingPartyId relyingPartyId, UserId iamUserId) {
        return userRepository.get()
                .findBy(relyingPartyId, iamUserId)
                .orElseGet(() -> generateFidoUser(relyingPartyId, iamUserId));
    }

    private FidoUserPrincipal generateFidoUser(FidoRelyingPartyId relyingPartyId, UserId iamUserId) {
        FidoUserPrincipal newFidoUser = FidoUserPrincipal.newFidoUser(relyingPartyId, iamUserId);

        // The principal is inserted before it is returned, so its user handle stays stable across
        // later challenges for the same user.
        userRepository.get().insert(newFidoUser);
        LOG.info(String.format("Created new FIDO user '%s'", newFidoUser));

        return newFidoUser;
    }

    /**
     * With double-registration prevention on, the ids already registered to this user go into the
     * options as the WebAuthn exclude list, so the client can refuse to create a second credential
     * on an authenticator the user has already registered; otherwise the list is empty and nothing
     * is excluded.
     */
    private List<FidoPublicKeyCredentialId> credentialIdsForUser(FidoUserPrincipal fidoUser) {
        if (registrationSettings.get().isPreventDoubleRegistration()) {
            return credentialRepository.get().credentialIdsRegisteredTo(fidoUser);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Yields either an unsaved credential or one error code, and never stores anything itself.
     * Because of orElseThrow in the log calls, a principal without an IAM username makes this
     * method throw NoSuchElementException instead of returning a Result.
     */
    @Override
    public Result<FidoRegistrationCredential, FidoRelyingParty.FidoRegistrationVerificationErrorCode> verifyAuthenticatorAttestation(
            FidoPublicKeyCredentialCreationOptions challenge, FidoAuthenticatorUnverifiedAttestationResponse response) {
        // The timeout check runs first, so an expired challenge returns REGISTRATION_TIMEOUT
        // without asking the relying party to verify anything.
        if (challenge.isValidAt(timeProvider.getCurrentInstant())) {
            Result<FidoAuthenticatorVerifiedAttestationResponse, FidoRelyingParty.FidoRegistrationVerificationError> verifiedAttestationResponse =
                    relyingParty.get().verifyRegistration(challenge, response, attestationVerifier);

            // A present result means the relying party accepted the attestation against this
            // challenge; only then is a credential built.
            if (verifiedAttestationResponse.isPresent()) {
                FidoRegistrationCredential fidoCredential = newFidoCredential(challenge,
                        verifiedAttestationResponse.get());

                LOG.info(String.format("User '%s' successfully registered new FIDO credential with ID '%s'",
                        challenge.getFidoUser().getIamUsername().orElseThrow().getValue(), fidoCredential.getId()));

                // The credential is returned without being stored, and only register persists it.
                return Result.result(fidoCredential);
            } else {
                FidoRelyingParty.FidoRegistrationVerificationError error = verifiedAttestationResponse.getFailure();

                LOG.info(String.format("Registration of FIDO credential for user '%s' failed. Cause: '%s'",
                        challenge.getFidoUser().getIamUsername().orElseThrow().getValue(), error.getMessage()));

                // Only the error code reaches the caller, and the error's message is kept in the
                // log alone.
                return Result.failure(error.getErrorCode());
            }
        } else {
            // Logs the whole principal object, while the other two branches log only the IAM
            // username.
            LOG.info(String.format("Challenge for registration of a FIDO credential for user '%s' is no longer valid",
                    challenge.getFidoUser()));

            return Result.failure(FidoRelyingParty.FidoRegistrationVerificationErrorCode.REGISTRATION_TIMEOUT);
        }
    }

    /**
     * Builds the credential from both inputs: user handle, name and resident-key values come from
     * the options, key material, AAGUID and transports from the verified response. A new
     * credential id and the registration time are generated here. Each new credential starts with
     * a signature counter of zero, is marked as not yet used, and is not locked. With
     * auto-generation on, the display name the user supplied at challenge time is ignored in
     * favour of the AAGUID-derived one.
     */
    private FidoRegistrationCredential newFidoCredential(FidoPublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions,
                                                         FidoAuthenticatorVerifiedAttestationResponse verifiedAttestationResponse) {
        return FidoRegistrationCredential.builder()
                .id(FidoCredentialId.newCredentialId())
                .userHandle(publicKeyCredentialCreationOptions.getFidoUser().getUserHandle())
                .name(publicKeyCredentialCreationOptions.getRegistrationSettings().getCredentialName())
                .displayName(
                        isAutoGenerateDisplayNameEnabled() ?
                                determineDisplayName(verifiedAttestationResponse.attestationObject().aaguid()) :
                                publicKeyCredentialCreationOptions.getCredentialDisplayName()
                )
                .publicKeyCredentialId(verifiedAttestationResponse.publicKeyCredentialId())
                .publicKey(verifiedAttestationResponse.publicKey())
                .residentRequested(publicKeyCredentialCreationOptions.getRegistrationSettings().effectiveRequireResidentKey())
                .residentKey(publicKeyCredentialCreationOptions.getRegistrationSettings().getResidentKey())
                .attestationObject(verifiedAttestationResponse.attestationObject())
                .registeredAt(timeProvider.getCurrentInstant())
                .signatureCounter(FidoSignatureCounter.zero())
                .usage(TokenUsage.notYetUsed())
                .locked(false)
                .transports(verifiedAttestationResponse.transports())
                .build();
    }

    /**
     * Example: an empty AAGUID yields an empty Optional and so the default "-". A known AAGUID
     * whose registry entry has a model yields that model's name. A non-empty AAGUID with no model
     * found also falls back to "-".
     */
    private FidoCredentialDisplayName determineDisplayName(FidoAuthenticatorModelId aaguid) {
        return mapAuthenticatorInfo(aaguid)
                .flatMap(FidoAuthenticatorInfo::getModel)
                .map(FidoAuthenticatorModel::getModel)
                .map(FidoCredentialDisplayName::credentialDisplayName)
                .orElse(FidoCredentialDisplayName.credentialDisplayName(DEFAULT_DISPLAY_NAME));
    }

    private Optional<FidoAuthenticatorInfo> mapAuthenticatorInfo(FidoAuthenticatorModelId aaguid) {
        // An empty AAGUID skips the registry lookup entirely.
        if (aaguid.isNotEmpty()) {
            return Optional.of(new FidoAuthenticatorInfo(aaguid,
                    metadataRegistry.get().findModelById(aaguid)));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns what the repository's insert returns, which is what callers should use from then on.
     */
    @Override
    public FidoRegisteredCredential register(FidoRegistrationCredential credential) {
        return credentialRepository.get().insert(credential);
    }

}
