/*
 * Orika converter that wraps the FIDO credential creation options carried by the source into the
 * registration challenge response. The field-by-field mapping is delegated to the shared
 * PublicKeyCredentialCreationOptionsMapper, so this class only picks the response envelope.
 * Changes to how the creation options are rendered belong in that shared mapper.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.authentication.infrastructure.transfer.response.FidoRegistrationAuthenticationChallengeData;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoPublicKeyCredentialCreationOptionData;
import com.taldezo.iam.flow.shared.infrastructure.mapper.PublicKeyCredentialCreationOptionsMapper;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

public final class FidoRegistrationChallengeConverter
    extends
    CustomConverter<FidoPublicKeyCredentialCreationOptionData, FidoRegistrationAuthenticationChallengeData> {

    @Override
    public FidoRegistrationAuthenticationChallengeData convert(FidoPublicKeyCredentialCreationOptionData source,
        Type<? extends FidoRegistrationAuthenticationChallengeData> destinationType, MappingContext mappingContext) {
        return FidoRegistrationAuthenticationChallengeData.builder()
            .publicKeyCredentialCreationOptions(
                PublicKeyCredentialCreationOptionsMapper.mapPublicKeyCreationOptions(source.options()))
            .build();
    }
}
