/*
 * Converts FIDO credential request options into the public self-service approval challenge sent to
 * clients. It copies the relying party id and encodes the challenge as base64url. It also turns
 * the authentication timeout into milliseconds, translates the user verification preference, and
 * builds one credential descriptor for each allowed credential id. Orika calls convert for this
 * source type, and the mapping context is not used.
 */
package com.taldezo.iam.publicselfservice.infrastructure.mapper.converter;

import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoUserVerificationPreference;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoPublicKeyCredentialRequestOptionData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoCredentialAllowedTransportData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCredentialRequestOptionsData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoUserVerificationPreferenceData;
import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.PublicKeyCredentialDescriptorData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceFidoApprovalChallengeData;

import java.util.Collections;
import java.util.stream.Collectors;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

public final class FidoApprovalChallengeConverter
    extends CustomConverter<
        FidoPublicKeyCredentialRequestOptionData, PublicSelfServiceFidoApprovalChallengeData> {

  @Override
  public PublicSelfServiceFidoApprovalChallengeData convert(
      FidoPublicKeyCredentialRequestOptionData source,
      Type<? extends PublicSelfServiceFidoApprovalChallengeData> destinationType,
      MappingContext mappingContext) {
    final FidoPublicKeyCredentialRequestOptions options = source.options();
    return PublicSelfServiceFidoApprovalChallengeData.builder()
        .publicKeyCredentialRequestOptions(
            FidoPublicKeyCredentialRequestOptionsData.builder()
                .rpId(options.getRelyingPartyId().getId())
                .challenge(options.getChallenge().base64Url())
                .timeout(options.getAuthenticationSettings().authenticationTimeout().toMillis())
                .userVerification(map(options.getAuthenticationSettings().userVerification()))
                .allowCredentials(
                    options
                        .getAllowedCredentialIds()
                        .map(
                            allowedCredentialIds ->
                                allowedCredentialIds.stream()
                                    .map(FidoPublicKeyCredentialId::base64Url)
                                    .map(
                                        id ->
                                            PublicKeyCredentialDescriptorData
                                                .publicKeyCredentialDescriptorData(
                                                    id,
                                                    options
                                                        .getAuthenticationSettings()
                                                        .transports()
                                                        .stream()
                                                        .map(
                                                            t ->
                                                                FidoCredentialAllowedTransportData
                                                                    .fromString(t.getValue()))
                                                        .collect(Collectors.toSet())))
                                    .toList())
                        .orElse(Collections.emptyList()))
                .build())
        .build();
  }

  /**
   * This switch expression has no default, so adding a constant to the domain enum stops
   * compilation until a matching case is added. A null preference throws NullPointerException.
   */
  private static FidoUserVerificationPreferenceData map(
      FidoUserVerificationPreference userVerification) {
    return switch (userVerification) {
      case REQUIRED -> FidoUserVerificationPreferenceData.REQUIRED;
      case PREFERRED -> FidoUserVerificationPreferenceData.PREFERRED;
      case DISCOURAGED -> FidoUserVerificationPreferenceData.DISCOURAGED;
    };
  }
}
