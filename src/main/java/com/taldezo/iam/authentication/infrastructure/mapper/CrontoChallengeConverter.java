/*
 * Orika converter that turns a Cronto authentication challenge into its response data, copying the
 * cryptogram image, challenge strings, flags and push details. Push devices are converted one by
 * one by the private static helper. canConvert limits the converter to this exact source type and
 * to a destination of either the response type or Object.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.authentication.infrastructure.transfer.response.CrontoChallengeData;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoAuthChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushDevice;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;
import ma.glasnost.orika.metadata.TypeFactory;

public final class CrontoChallengeConverter extends CustomConverter<CrontoAuthChallenge, CrontoChallengeData> {

    @Override
    public CrontoChallengeData convert(CrontoAuthChallenge sourceObject,
        Type<? extends CrontoChallengeData> destinationType, MappingContext context) {
        return CrontoChallengeData.builder()
            .challengeImage(sourceObject.getBase64Cryptogram())
            .secureChannelChallenge(sourceObject.getSecureChannelChallenge().orElse("-"))
            .onlineValidation(sourceObject.isOnlineValidation())
            .pushed(sourceObject.isPushed())
            .pushLoginId(sourceObject.getPushLoginId().orElse(null))
            .pushDevices(sourceObject.getPushDevices()
                .stream()
                .map(CrontoChallengeConverter::convert)
                .toList())
            .build();
    }

    @Override
    public boolean canConvert(Type<?> sourceType, Type<?> destinationType) {
        Type<Object> objectType = TypeFactory.valueOf(Object.class);
        Type<CrontoChallengeData> crontoChallengeAuthResponseType = TypeFactory.valueOf(CrontoChallengeData.class);

        // The source type must equal the declared one exactly, so subclasses do not match. The
        // destination may also be Object, so a mapping with an untyped target still picks this
        // converter.
        return this.sourceType.equals(sourceType) && (destinationType.equals(objectType)
            || destinationType.equals(crontoChallengeAuthResponseType));
    }

    /**
     * The device id is copied as is, and an absent label or platform becomes null.
     */
    private static CrontoChallengeData.CrontoChallengePushDeviceData convert(CrontoPushDevice crontoPushDevice) {
        return CrontoChallengeData.CrontoChallengePushDeviceData.builder()
            .id(crontoPushDevice.id())
            .label(crontoPushDevice.label().orElse(null))
            .platform(crontoPushDevice.platform().orElse(null))
            .build();
    }
}
