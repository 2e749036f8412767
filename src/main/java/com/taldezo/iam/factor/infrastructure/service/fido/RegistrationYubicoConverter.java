/*
 * Turns a stored registration challenge (the creation options) and an authenticator's unverified
 * attestation response into the Yubico webauthn library's FinishRegistrationOptions, the input for
 * its registration check. The constructor decodes each binary input once into fields. The builder
 * methods then combine those fields with the creation options' registration settings, converting
 * each setting through YubicoDecoder. registrationOptions() is the entry point: it pairs a rebuilt
 * PublicKeyCredentialCreationOptions (the request) with a PublicKeyCredential that wraps the
 * attestation (the response), and nothing is cached between calls.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialCreationOptions;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.yubico.webauthn.FinishRegistrationOptions;
import com.yubico.webauthn.data.AuthenticatorAttestationResponse;
import com.yubico.webauthn.data.AuthenticatorSelectionCriteria;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientRegistrationExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;
import com.yubico.webauthn.data.RegistrationExtensionInputs;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.ResidentKeyRequirement;
import com.yubico.webauthn.data.UserIdentity;
import com.yubico.webauthn.data.exception.Base64UrlException;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;

final class RegistrationYubicoConverter {

    private final FidoPublicKeyCredentialCreationOptions creationOptions;

    private final ByteArray challenge;

    private final ByteArray userHandle;

    private final ByteArray publicKeyCredentialId;

    /**
     * The package-level getter returns the decoded attestation bytes as stored, without the
     * parsing that authenticatorAttestationResponse() triggers.
     */
    @Getter(AccessLevel.PACKAGE)
    private final ByteArray attestationObject;

    private final ByteArray clientDataJson;

    private RegistrationYubicoConverter(
        @NonNull FidoPublicKeyCredentialCreationOptions creationOptions,

        @NonNull FidoAuthenticatorUnverifiedAttestationResponse response) {

        this.creationOptions = creationOptions;
        this.challenge = YubicoDecoder.decode(creationOptions.getChallenge());
        this.userHandle = YubicoDecoder.decode(creationOptions.getFidoUser().getUserHandle());
        // The credential id and the attestation object arrive as Base64Url text, whereas the
        // challenge and the user handle above are binary domain values copied byte for byte.
        this.publicKeyCredentialId = YubicoDecoder.decodeBase64Url(response.publicKeyCredentialId());
        this.attestationObject = YubicoDecoder.decodeBase64Url(response.attestationObject());
        // The client data string is taken as JSON text and stored as its UTF-8 bytes, not
        // Base64Url-decoded like the two lines above.
        this.clientDataJson = YubicoDecoder.decodeClientDataJson(response.clientDataJson());
    }

    /**
     * The constructor is private, so instances can only be created through this static factory.
     */
    static RegistrationYubicoConverter registrationYubicoConverter(
        FidoPublicKeyCredentialCreationOptions creationOptions,

        FidoAuthenticatorUnverifiedAttestationResponse fidoAuthenticatorUnverifiedAttestationResponse) {

        return new RegistrationYubicoConverter(
            creationOptions,
            fidoAuthenticatorUnverifiedAttestationResponse
        );
    }

    /**
     * The id comes from the FIDO user's relying party id, while the name comes from the
     * registration settings.
     */
    RelyingPartyIdentity relyingPartyIdentity() {

        return RelyingPartyIdentity.builder()
                                   .id(YubicoDecoder.relyingPartyId(creationOptions.getFidoUser().getRelyingPartyId()))
                                   .name(YubicoDecoder.relyingPartyName(creationOptions.getRegistrationSettings().getRelyingPartyName()))
                                   .build();
    }

    /**
     * Rebuilds the request side from stored data. The library compares the challenge set here with
     * the one inside clientDataJson, so it must be the stored challenge. Extensions are empty, the
     * timeout is in milliseconds, and the credential ids the user already has go into
     * excludeCredentials.
     */
    PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions() {

        return PublicKeyCredentialCreationOptions.builder()
                                                 .rp(relyingPartyIdentity())
                                                 .user(userIdentity())
                                                 .challenge(challenge)
                                                 .pubKeyCredParams(YubicoDecoder.publicKeyCredentialParameters(creationOptions.getRegistrationSettings().getPreferredAlgorithms()))
                                                 .authenticatorSelection(authenticatorSelection())
                                                 .attestation(YubicoDecoder.attestationConveyancePreference(creationOptions.getRegistrationSettings().getAttestationType()))
                                                 .excludeCredentials(publicKeyCredentialDescriptors(creationOptions.getExcludedCredentialIds()))
                                                 .extensions(RegistrationExtensionInputs.builder()
                                                                                        .build())
                                                 .timeout(YubicoDecoder.timeoutInMillis(creationOptions.getRegistrationSettings().getRegistrationTimeout()))
                                                 .build();
    }

    /**
     * The account name comes from the settings' credential name and the display name from the
     * options, while the user handle decoded at construction becomes the WebAuthn user id.
     */
    UserIdentity userIdentity() {

        return UserIdentity.builder()
                           .name(YubicoDecoder.credentialName(creationOptions.getRegistrationSettings().getCredentialName()))
                           .displayName(YubicoDecoder.credentialDisplayName(creationOptions.getCredentialDisplayName()))
                           .id(userHandle)
                           .build();
    }

    /**
     * When the authenticator type is ALL, the attachment Optional is empty, so no attachment is
     * requested.
     */
    AuthenticatorSelectionCriteria authenticatorSelection() {

        return AuthenticatorSelectionCriteria.builder()
                                             .residentKey(residentKeyRequirement())
                                             .userVerification(YubicoDecoder.userVerificationRequirement(creationOptions.getRegistrationSettings().getUserVerification()))
                                             .authenticatorAttachment(YubicoDecoder.authenticatorAttachment(creationOptions.getRegistrationSettings().getAuthenticatorType()))
                                             .build();
    }

    /**
     * Maps by constant name, so a domain REQUIRED becomes ResidentKeyRequirement.REQUIRED. A name
     * with no match in the library enum makes valueOf throw IllegalArgumentException.
     */
    private ResidentKeyRequirement residentKeyRequirement() {

        return ResidentKeyRequirement.valueOf(creationOptions.getRegistrationSettings().getResidentKey().name());
    }

    /**
     * Each id becomes a descriptor with no transport hints. The LinkedHashSet keeps list order and
     * collapses descriptors that compare equal, so an id listed twice appears once, and an empty
     * list gives an empty set.
     */
    Set<PublicKeyCredentialDescriptor> publicKeyCredentialDescriptors(List<FidoPublicKeyCredentialId> credentialIds) {

        return credentialIds.stream()
                            .map(id -> PublicKeyCredentialDescriptor.builder()
                                                                    .id(YubicoDecoder.decode(id))
                                                                    .transports(Optional.empty())
                                                                    .build())
                            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The checked exceptions come from building the attestation response.
     */
    FinishRegistrationOptions registrationOptions() throws IOException, Base64UrlException {

        return FinishRegistrationOptions.builder()
                                        .request(publicKeyCredentialCreationOptions())
                                        .response(publicKeyCredential())
                                        .build();
    }

    /**
     * Client extension results are always empty, matching the empty extension inputs in the
     * request.
     */
    PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> publicKeyCredential()
        throws Base64UrlException, IOException {

        return PublicKeyCredential.<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs>builder()
                                  .id(publicKeyCredentialId)
                                  .response(authenticatorAttestationResponse())
                                  .clientExtensionResults(ClientRegistrationExtensionOutputs.builder().build())
                                  .build();
    }

    /**
     * The library's builder parses the attestation object when build() runs, which is why
     * IOException and Base64UrlException propagate through this method and its callers.
     */
    AuthenticatorAttestationResponse authenticatorAttestationResponse() throws IOException, Base64UrlException {

        return AuthenticatorAttestationResponse.builder()
                                               .attestationObject(attestationObject)
                                               .clientDataJSON(clientDataJson)
                                               .build();
    }
}
