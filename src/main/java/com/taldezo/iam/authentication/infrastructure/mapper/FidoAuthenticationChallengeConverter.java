/*
 * Orika converter that builds the WebAuthn credential request options for FIDO authentication from
 * the domain options wrapped in the source. The relying party id, challenge, timeout, user
 * verification and allowed credentials are copied into a nested request-options object inside the
 * response. Binary values are sent as base64url strings and the timeout as milliseconds. The
 * private map method translates the domain user-verification enum into its response counterpart.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.authentication.infrastructure.transfer.response.FidoAuthenticationChallengeData;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoUserVerificationPreference;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoPublicKeyCredentialRequestOptionData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoCredentialAllowedTransportData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCredentialRequestOptionsData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoUserVerificationPreferenceData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.PublicKeyCredentialDescriptorData;

import java.util.Collections;
import java.util.stream.Collectors;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

public final class FidoAuthenticationChallengeConverter
    extends
    CustomConverter<FidoPublicKeyCredentialRequestOptionData, FidoAuthenticationChallengeData> {

    @Override
    public FidoAuthenticationChallengeData convert(FidoPublicKeyCredentialRequestOptionData source,
        Type<? extends FidoAuthenticationChallengeData> destinationType, MappingContext mappingContext) {
        FidoPublicKeyCredentialRequestOptions options = source.options();
        return FidoAuthenticationChallengeData.builder()
            .publicKeyCredentialRequestOptions(FidoPublicKeyCredentialRequestOptionsData.builder()
                .rpId(options.getRelyingPartyId().getId())
                .challenge(options.getChallenge().base64Url())
                .timeout(options.getAuthenticationSettings().authenticationTimeout().toMillis())
                .userVerification(map(options.getAuthenticationSettings().userVerification()))
                .allowCredentials(options.getAllowedCredentialIds()
                    .map(allowedCredentialIds -> allowedCredentialIds.stream()
                        .map(credentialId -> PublicKeyCredentialDescriptorData
                            .publicKeyCredentialDescriptorData(
                                credentialId.base64Url(),
                                options.getAuthenticationSettings()
                                    .transports()
                                    .stream()
                                    .map(t -> FidoCredentialAllowedTransportData.fromString(t.getValue()))
                                    .collect(Collectors.toSet())))
                        .toList())
                    .orElse(Collections.emptyList()))
                .build())
            .build();
    }

    /**
     * The switch expression has no default, so adding a constant to the domain enum stops
     * compilation until a matching case is added here.
     */
    private static FidoUserVerificationPreferenceData map(FidoUserVerificationPreference userVerification) {
        return switch (userVerification) {
            case REQUIRED -> FidoUserVerificationPreferenceData.REQUIRED;
            case PREFERRED -> FidoUserVerificationPreferenceData.PREFERRED;
            case DISCOURAGED -> FidoUserVerificationPreferenceData.DISCOURAGED;
        };
    }

}
