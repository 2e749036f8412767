/*
 * Builds the response payload for a WebAuthn registration (credential creation) request from the
 * domain creation options. One public method assembles the payload with builders, reading most
 * values from the registration settings. Overloaded private map methods translate each domain enum
 * into its transfer counterpart. The class holds no state, and its private constructor rejects
 * instantiation outright.
 */
package com.taldezo.iam.flow.shared.infrastructure.mapper;

import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialCreationOptions;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationType;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAuthenticatorType;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoUserVerificationPreference;
import com.taldezo.iam.factor.domain.model.fido.registration.ResidentKeyRequirement;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCreationOptionsData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCreationOptionsData.FidoAttestationConveyancePreferenceData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCreationOptionsData.FidoAuthenticatorAttachmentData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCreationOptionsData.FidoResidentKeyRequirementData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCreationOptionsData.FidoUserVerificationRequirementData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.PublicKeyCredentialDescriptorData;

import java.util.Optional;

public final class PublicKeyCredentialCreationOptionsMapper {

    /**
     * Reads relying party, user, challenge, algorithms, timeout, excluded credentials, selection
     * criteria and attestation from the options and its registration settings, then builds them
     * into one payload; nothing is stored between calls.
     */
    public static FidoPublicKeyCreationOptionsData mapPublicKeyCreationOptions(
            FidoPublicKeyCredentialCreationOptions fidoPublicKeyCredentialCreationOptions) {

        return FidoPublicKeyCreationOptionsData.builder()
                .rp(FidoPublicKeyCreationOptionsData.FidoPublicKeyCredentialRpEntityData.builder()
                        .id(fidoPublicKeyCredentialCreationOptions.getFidoUser().getRelyingPartyId().getId())
                        .name(fidoPublicKeyCredentialCreationOptions.getRegistrationSettings().getRelyingPartyName().getName()).build())
                .user(FidoPublicKeyCreationOptionsData.FidoPublicKeyCredentialUserEntityData.builder()
                        .id(fidoPublicKeyCredentialCreationOptions.getFidoUser().getUserHandle().valueAsString())
                        .name(fidoPublicKeyCredentialCreationOptions.getRegistrationSettings().getCredentialName().getName())
                        .displayName(fidoPublicKeyCredentialCreationOptions.getCredentialDisplayName().getName()).build())
                .challenge(fidoPublicKeyCredentialCreationOptions.getChallenge().base64Url())
                .pubKeyCredParams(fidoPublicKeyCredentialCreationOptions.getRegistrationSettings().getPreferredAlgorithms().stream()
                        .map(alg -> FidoPublicKeyCreationOptionsData.FidoPublicKeyCredentialParametersData.publicKeyCredentialParametersData(alg.getId()))
                        .toList())
                .timeout(fidoPublicKeyCredentialCreationOptions.getRegistrationSettings().getRegistrationTimeout().toMillis())
                .excludeCredentials(fidoPublicKeyCredentialCreationOptions.getExcludedCredentialIds().stream()
                        .map(id -> PublicKeyCredentialDescriptorData.publicKeyCredentialDescriptorData(id.base64Url()))
                        .toList())
                .authenticatorSelection(FidoPublicKeyCreationOptionsData.FidoAuthenticatorSelectionCriteriaData.builder()
                        .authenticatorAttachment(map(fidoPublicKeyCredentialCreationOptions.getRegistrationSettings().getAuthenticatorType()).orElse(null))
                        .requireResidentKey(fidoPublicKeyCredentialCreationOptions.getRegistrationSettings().effectiveRequireResidentKey())
                        .residentKey(map(fidoPublicKeyCredentialCreationOptions.getRegistrationSettings().getResidentKey()))
                        .userVerification(map(fidoPublicKeyCredentialCreationOptions.getRegistrationSettings().getUserVerification())).build())
                .attestation(map(fidoPublicKeyCredentialCreationOptions.getRegistrationSettings().getAttestationType())).build();
    }

    /**
     * BOUND_ONLY maps to platform and ROAMING_ONLY to cross-platform authenticators, while ALL
     * maps to empty because no attachment restriction applies.
     */
    private static Optional<FidoAuthenticatorAttachmentData> map(FidoAuthenticatorType authenticatorType) {
        return switch (authenticatorType) {
            case BOUND_ONLY -> Optional.of(FidoAuthenticatorAttachmentData.PLATFORM);
            case ROAMING_ONLY -> Optional.of(FidoAuthenticatorAttachmentData.CROSS_PLATFORM);
            case ALL -> Optional.empty();
        };
    }

    /**
     * One-to-one mapping of user verification preference, keeping the same three levels.
     */
    private static FidoUserVerificationRequirementData map(FidoUserVerificationPreference userVerification) {
        return switch (userVerification) {
            case REQUIRED -> FidoUserVerificationRequirementData.REQUIRED;
            case PREFERRED -> FidoUserVerificationRequirementData.PREFERRED;
            case DISCOURAGED -> FidoUserVerificationRequirementData.DISCOURAGED;
        };
    }

    /**
     * One-to-one mapping of attestation type to conveyance preference; the switch has no default
     * branch.
     */
    private static FidoAttestationConveyancePreferenceData map(FidoAttestationType attestationType) {
        return switch (attestationType) {
            case NONE -> FidoAttestationConveyancePreferenceData.NONE;
            case DIRECT -> FidoAttestationConveyancePreferenceData.DIRECT;
            case INDIRECT -> FidoAttestationConveyancePreferenceData.INDIRECT;
        };
    }

    /**
     * One-to-one mapping of resident key requirement; it is sent alongside the separately computed
     * requireResidentKey flag.
     */
    private static FidoResidentKeyRequirementData map(ResidentKeyRequirement residentKey) {
        return switch (residentKey) {
            case REQUIRED -> FidoResidentKeyRequirementData.REQUIRED;
            case PREFERRED -> FidoResidentKeyRequirementData.PREFERRED;
            case DISCOURAGED -> FidoResidentKeyRequirementData.DISCOURAGED;
        };
    }

    /**
     * Throws even if reached through reflection, so the class only ever serves its static methods.
     */
    private PublicKeyCredentialCreationOptionsMapper() {
        throw new AssertionError("no instance allowed");
    }

}
