/*
 * Turns stored FIDO authentication request options, a user and an unverified assertion response
 * into the Yubico WebAuthn `FinishAssertionOptions` used to finish an assertion. All encoded
 * response values and the challenge are decoded through `YubicoDecoder` once, in the constructor.
 * `assertionOptions()` then rebuilds the request side: request options, allowed credentials and an
 * optional username. It also assembles the response side, the `PublicKeyCredential`, from those
 * decoded fields. Instances are immutable and can be asked for options more than once.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUser;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.yubico.webauthn.AssertionRequest;
import com.yubico.webauthn.FinishAssertionOptions;
import com.yubico.webauthn.data.AssertionExtensionInputs;
import com.yubico.webauthn.data.AuthenticatorAssertionResponse;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;
import com.yubico.webauthn.data.PublicKeyCredentialRequestOptions;
import com.yubico.webauthn.data.exception.Base64UrlException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

final class AuthenticationYubicoConverter {

    private final FidoPublicKeyCredentialRequestOptions publicKeyCredentialRequestOptions;
    private final FidoUser fidoUser;

    private final ByteArray challenge;
    private final Optional<ByteArray> userHandle;
    private final ByteArray publicKeyCredentialId;
    private final ByteArray authenticatorData;
    private final ByteArray signature;
    private final ByteArray clientDataJson;

    private AuthenticationYubicoConverter(@NonNull FidoPublicKeyCredentialRequestOptions publicKeyCredentialRequestOptions,
                                          @NonNull FidoUser fidoUser,
                                          @NonNull FidoAuthenticatorUnverifiedAssertionResponse response) {
        this.publicKeyCredentialRequestOptions = publicKeyCredentialRequestOptions;
        this.fidoUser = fidoUser;

        // The challenge goes through `decode`, not `decodeBase64Url` like the response fields,
        // because it comes from the stored request options rather than from the client response.
        this.challenge = YubicoDecoder.decode(publicKeyCredentialRequestOptions.getChallenge());
        // An absent user handle stays an empty `Optional` and is handed to the assertion response
        // builder unchanged.
        this.userHandle = response.getUserHandle().map(YubicoDecoder::decodeBase64Url);
        this.publicKeyCredentialId = YubicoDecoder.decodeBase64Url(response.getPublicKeyCredentialId());
        this.authenticatorData = YubicoDecoder.decodeBase64Url(response.getAuthenticatorData());
        this.signature = YubicoDecoder.decodeBase64Url(response.getSignature());
        // Client data JSON has its own decoder, separate from the base64url fields above.
        this.clientDataJson = YubicoDecoder.decodeClientDataJson(response.getClientDataJson());
    }

    /**
     * Despite its name, the `challenge` parameter carries the full request options, from which the
     * challenge, relying party id, settings and allowed credentials are all read.
     */
    static AuthenticationYubicoConverter authenticationYubicoConverter(FidoPublicKeyCredentialRequestOptions challenge,
                                                                 FidoUser fidoUser,
                                                                 FidoAuthenticatorUnverifiedAssertionResponse response) {
        return new AuthenticationYubicoConverter(challenge, fidoUser, response);
    }

    /**
     * Rebuilds the request options that were issued to the client, so the library can compare the
     * response against them; extension inputs are always empty.
     */
    private PublicKeyCredentialRequestOptions publicKeyCredentialRequestOptions() {
        PublicKeyCredentialRequestOptions.PublicKeyCredentialRequestOptionsBuilder builder = PublicKeyCredentialRequestOptions
                .builder()
                .challenge(challenge)
                .rpId(publicKeyCredentialRequestOptions.getRelyingPartyId().getId())
                .timeout(YubicoDecoder.timeoutInMillis(publicKeyCredentialRequestOptions
                        .getAuthenticationSettings().authenticationTimeout()))
                .userVerification(YubicoDecoder.userVerificationRequirement(publicKeyCredentialRequestOptions
                        .getAuthenticationSettings().userVerification()))
                .extensions(AssertionExtensionInputs.builder().build());

        // An absent allowed-credential list and an empty one are treated alike: in both cases
        // `allowCredentials` is never set on the builder.
        publicKeyCredentialRequestOptions.getAllowedCredentialIds()
                .filter(credentialIds -> !credentialIds.isEmpty())
                .ifPresent(credentialIds -> builder.allowCredentials(publicKeyCredentialDescriptors(credentialIds)));

        return builder.build();
    }

    /**
     * Each stored credential id becomes a descriptor with an empty transports hint, so only the id
     * identifies the credential.
     */
    private List<PublicKeyCredentialDescriptor> publicKeyCredentialDescriptors(List<FidoPublicKeyCredentialId> credentialIds) {
        return credentialIds
                .stream()
                .map(id -> PublicKeyCredentialDescriptor
                        .builder()
                        .id(YubicoDecoder.decode(id))
                        .transports(Optional.empty())
                        .build()).collect(Collectors.toList());
    }

    /**
     * Pairs the rebuilt request with the client credential; the checked exceptions are declared
     * for the builder chain below.
     */
    FinishAssertionOptions assertionOptions() throws IOException, Base64UrlException {
        return FinishAssertionOptions.builder()
                .request(assertionRequest())
                .response(publicKeyCredential())
                .build();
    }

    private AssertionRequest assertionRequest() {
        AssertionRequest.AssertionRequestBuilder builder = AssertionRequest.builder()
                .publicKeyCredentialRequestOptions(publicKeyCredentialRequestOptions());
        // The username is set only when the user has an IAM username; otherwise the request
        // carries no username.
        fidoUser.getIamUsername().ifPresent(userId -> builder.username(userId.getValue()));
        return builder.build();
    }

    PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> publicKeyCredential()
            throws Base64UrlException, IOException {
        return PublicKeyCredential.<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs>builder()
                .id(publicKeyCredentialId)
                .response(authenticatorAssertionResponse())
                .clientExtensionResults(ClientAssertionExtensionOutputs.builder().build())
                .build();
    }

    private AuthenticatorAssertionResponse authenticatorAssertionResponse() throws IOException, Base64UrlException {
        return AuthenticatorAssertionResponse.builder()
                .authenticatorData(authenticatorData)
                .clientDataJSON(clientDataJson)
                .signature(signature)
                .userHandle(userHandle)
                .build();
    }

}
